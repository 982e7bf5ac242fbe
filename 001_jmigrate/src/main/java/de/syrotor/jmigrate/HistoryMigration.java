package de.syrotor.jmigrate;

/**
 * Combines a Migration with its HistoryEntry
 * @param <C> The context class
 */
final class HistoryMigration<C> {

    /**
     * An applied migration paired with the history entry at the same index in MigrationModel.
     */
    private HistoryEntry historyEntry;
    private Migration<C> migration;

    HistoryMigration(HistoryEntry historyEntry, Migration<C> migration) {
        this.historyEntry = historyEntry;
        this.migration = migration;
    }

    HistoryEntry getHistoryEntry() {
        return historyEntry;
    }

    Migration<C> getMigration() {
        return migration;
    }

}
