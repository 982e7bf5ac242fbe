/*
 * Builds one ordered list of migrations: first those named in the stored history, in history
 * order, then the rest, sorted by name. The applied part of that list lines up index by index with
 * the sorted history. This lets the getters split applied from pending by the history size and
 * pair each entry with its migration.
 */
package de.syrotor.jmigrate;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Combines the stored persistence migration history with the available migrations
 * @param <C> The context class
 */
class MigrationModel<C> {

    private List<HistoryEntry> history;
    private List<Migration<C>> migrations;

    MigrationModel(List<Migration<C>> migrations, List<HistoryEntry> history) {
        // copy and sort history entries
        this.history = new ArrayList<>(history);
        // History order follows each entry's order field, not the order the storage returned.
        this.history.sort(Comparator.comparing(HistoryEntry::getOrder));

        // sort migrations by name and reject duplicate names
        List<Migration<C>> migrationsSorted = new ArrayList<>(migrations);
        migrationsSorted.sort(Comparator.comparing(Migration::getName));
        Map<String, Migration<C>> migrationsMap = new LinkedHashMap<>();
        migrationsSorted.forEach(migration -> {
            String name = migration.getName();
            // Sorting first makes duplicate detection independent of load order.
            if (migrationsMap.containsKey(name))
                throw new MigrationException("Found duplicate migration name " + name);
            // The map keeps insertion order, so the migrations left after history matching are
            // appended sorted by name.
            migrationsMap.put(name, migration);
        });

        // order migrations like history entries
        this.migrations = new ArrayList<>(migrations.size());
        this.history.forEach(entry -> {
            String name = entry.getMigrationName();
            // Matched names are removed from the map, so a name that appears twice in the history
            // fails here on its second entry.
            if (!migrationsMap.containsKey(name))
                throw new MigrationException("Cannot find migration " + name);
            Migration<C> migration = migrationsMap.remove(name);
            this.migrations.add(migration);
        });

        // append remaining migrations in deterministic order (= sorted by name)
        this.migrations.addAll(migrationsMap.values());
    }

    List<HistoryEntry> getHistory() {
        return history;
    }

    List<HistoryMigration<C>> getAppliedHistoryMigrations() {
        List<HistoryMigration<C>> historyMigrations = new ArrayList<>(history.size());
        // Pairing by position is valid because the constructor placed the history-matched
        // migrations first, in the same order as the history.
        for (int i = 0; i < history.size(); i++) {
            Migration<C> migration = migrations.get(i);
            HistoryEntry historyEntry = history.get(i);
            HistoryMigration<C> historyMigration = new HistoryMigration<>(historyEntry, migration);
            historyMigrations.add(historyMigration);
        }
        return historyMigrations;
    }

    List<Migration<C>> getMigrations() {
        return migrations;
    }

    List<Migration<C>> getAppliedMigrations() {
        // Both slices are views over the shared list; with five migrations and three history
        // entries, indices 0 to 2 are applied and 3 to 4 are pending.
        return migrations.subList(0, history.size());
    }

    List<Migration<C>> getPendingMigrations() {
        return migrations.subList(history.size(), migrations.size());
    }

}
