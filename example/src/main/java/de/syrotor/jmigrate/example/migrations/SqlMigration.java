/*
 * Base of the example migrations. It gives them a shared author and one helper for parameterised
 * updates, which turns SQLException into unchecked MigrationException so the error leaves the
 * transaction and makes the executor roll back.
 */
package de.syrotor.jmigrate.example.migrations;

import de.syrotor.jmigrate.Migration;
import de.syrotor.jmigrate.MigrationException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * Base of the example's migrations. Abstract, so PackageMigrationLoader skips it.
 */
abstract class SqlMigration implements Migration<Connection> {

    @Override
    public String getAuthor() {
        return "jmigrate example";
    }

    /**
     * Binds the parameters in the given order to placeholders counted from 1. try-with-resources
     * closes the statement even when execution fails.
     */
    static void update(Connection connection, String sql, Object... parameters) {
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            for (int i = 0; i < parameters.length; i++) {
                statement.setObject(i + 1, parameters[i]);
            }
            statement.executeUpdate();
        } catch (SQLException e) {
            throw new MigrationException("Could not execute " + sql, e);
        }
    }

}
