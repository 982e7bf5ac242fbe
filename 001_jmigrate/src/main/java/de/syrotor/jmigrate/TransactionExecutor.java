package de.syrotor.jmigrate;

/**
 * Provides a context for a migration (most often a database connection)
 * @param <C> the context the migration works in
 */
public interface TransactionExecutor<C> {

    /**
     * Executes a command in a context, most often a database connection. Commits the context or rolls back if the
     * command threw an exception.
     * @param command the command
     */
    void execute(Command<C> command);

}
