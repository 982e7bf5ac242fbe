/*
 * Adds a nullable email column to person and drops it on rollback. It needs the table that
 * M1CreateTable creates.
 */
package de.syrotor.jmigrate.example.migrations;

import java.sql.Connection;

public class M2AddColumn extends SqlMigration {

    @Override
    public void migrate(Connection connection) {
        update(connection, "ALTER TABLE person ADD COLUMN email VARCHAR(200)");
    }

    @Override
    public void rollback(Connection connection) {
        update(connection, "ALTER TABLE person DROP COLUMN email");
    }

    @Override
    public String getDescription() {
        return "Add the column email to person";
    }

}
