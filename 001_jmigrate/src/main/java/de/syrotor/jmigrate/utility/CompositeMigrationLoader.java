package de.syrotor.jmigrate.utility;

import de.syrotor.jmigrate.Migration;
import de.syrotor.jmigrate.MigrationLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * Utility class that can merge results of multiple migration loaders.
 *
 * @param <C> connection
 */
public class CompositeMigrationLoader<C> implements MigrationLoader<C> {

    private MigrationLoader<C>[] migrationLoaders;

    /**
     * Create a composite of migration loaders.
     *
     * @param migrationLoaders migration loaders
     */
    @SafeVarargs
    public CompositeMigrationLoader(MigrationLoader<C>... migrationLoaders) {
        // The array is kept as passed, not copied, so later changes to the caller's array show up
        // in later loads.
        this.migrationLoaders = migrationLoaders;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<Migration<C>> loadMigrations() {
        // Loader order is preserved: all migrations of the first loader come first. Nothing is
        // sorted or deduplicated here.
        List<Migration<C>> migrations = new ArrayList<>();
        for (MigrationLoader<C> migrationLoader : migrationLoaders) {
            migrations.addAll(migrationLoader.loadMigrations());
        }
        return migrations;
    }

}
