package de.syrotor.jmigrate;

/**
 * A unit of work that a TransactionExecutor runs inside one transaction.
 */
public interface Command<C> {

    /**
     * Runs the command with the given context
     * @param context the context
     */
    void execute(C context);

}
