package de.syrotor.jmigrate;

import java.util.List;

/**
 * Interface to load migrations.
 * @param <C> The context class
 */
public interface MigrationLoader<C> {

    /**
     * Loads all migrations from a provider
     * @return The migrations
     */
    List<Migration<C>> loadMigrations();

}
