/*
 * Creates the table person with id and name, and drops it on rollback. Its class name sorts it
 * before the other example migrations.
 */
package de.syrotor.jmigrate.example.migrations;

import java.sql.Connection;

public class M1CreateTable extends SqlMigration {

    @Override
    public void migrate(Connection connection) {
        update(connection, "CREATE TABLE person (id INT PRIMARY KEY, name VARCHAR(100) NOT NULL)");
    }

    @Override
    public void rollback(Connection connection) {
        update(connection, "DROP TABLE person");
    }

    @Override
    public String getDescription() {
        return "Create the table person";
    }

}
