package de.syrotor.jmigrate.example;

import de.syrotor.jmigrate.Command;
import de.syrotor.jmigrate.MigrationException;
import de.syrotor.jmigrate.TransactionExecutor;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

/**
 * Runs each command in one transaction on an H2 file database: commits when the command returns,
 * rolls back and rethrows when it throws.
 */
public class H2TransactionExecutor implements TransactionExecutor<Connection> {

    private final String url;

    public H2TransactionExecutor(Path database) {
        this.url = "jdbc:h2:" + database.toAbsolutePath();
    }

    @Override
    public void execute(Command<Connection> command) {
        try (Connection connection = DriverManager.getConnection(url)) {
            connection.setAutoCommit(false);
            try {
                command.execute(connection);
            } catch (RuntimeException e) {
                connection.rollback();
                throw e;
            }
            connection.commit();
        } catch (SQLException e) {
            throw new MigrationException("Database error at " + url, e);
        }
    }

}
