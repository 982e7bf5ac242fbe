/*
 * Inserts person 1 with bound parameters, and deletes that row by id on rollback. It needs the
 * email column that M2AddColumn adds.
 */
package de.syrotor.jmigrate.example.migrations;

import java.sql.Connection;

public class M3InsertRow extends SqlMigration {

    @Override
    public void migrate(Connection connection) {
        update(connection, "INSERT INTO person (id, name, email) VALUES (?, ?, ?)", 1, "Ada", "ada@example.org");
    }

    @Override
    public void rollback(Connection connection) {
        update(connection, "DELETE FROM person WHERE id = ?", 1);
    }

    @Override
    public String getDescription() {
        return "Insert the first person";
    }

}
