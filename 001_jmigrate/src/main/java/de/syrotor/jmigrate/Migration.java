package de.syrotor.jmigrate;

/**
 * Classes that implement this interface describe a single migration step. A migration instance uses the context to
 * access the persistent storage and to change its schema or data.
 * Migrations apply changes to the storage. In practice they will call the context methods to modify schema or data.
 * @param <C> The context class. Most often this is a wrapper around a database connection.
 */
public interface Migration<C> {

    /**
     * Applies a migration
     * @param context the context
     */
    void migrate(C context);

    /**
     * Rolls back a migration
     * @param context the context
     */
    default void rollback(C context) {
        // Rollback is opt-in by default. RollbackCommand stops at the first migration without it,
        // so the whole rollback fails.
        throw new MigrationException(getName() + " does not support rollback");
    }

    /**
     * @return The unique name of the migration. This name identifies the migration and distinguishes it from other
     * migrations for all time.
     */
    default String getName() {
        // Moving or renaming the class changes this name, and stored history then no longer
        // matches it.
        return getClass().getName();
    }

    /**
     * @return The author who implemented the migration. This is for documentation only.
     */
    default String getAuthor() {
        // Defaults to an empty string rather than null.
        return "";
    }

    /**
     * @return The optional description. This is for documentation only.
     */
    default String getDescription() {
        return "";
    }

}
