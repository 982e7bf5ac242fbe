/*
 * Applies pending migrations in the order the model gives them and records each one as a history
 * entry. The model supplies both the pending list and the current history size. Every migrate call
 * runs first, and only after all of them return is the collected batch passed to the history
 * storage in a single push. The optional amount caps how many pending migrations are taken.
 */
package de.syrotor.jmigrate;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Applies the pending migrations on the logical version
 * @param <C> The context class
 */
class MigrateCommand<C> implements Command<C> {

    private static final Logger logger = LoggerFactory.getLogger(MigrationTool.class);

    private final MigrationModel<C> migrationModel;
    private final LibraryInfo libraryInfo;
    private final HistoryStorage historyStorage;
    /**
     * Defaults to no limit; getMigrations clamps it against the pending count.
     */
    private int amount = Integer.MAX_VALUE;

    MigrateCommand(MigrationModel<C> migrationModel, LibraryInfo libraryInfo, HistoryStorage historyStorage) {
        this.migrationModel = migrationModel;
        this.libraryInfo = libraryInfo;
        this.historyStorage = historyStorage;
    }

    MigrateCommand<C> amount(int n) {
        this.amount = n;
        return this;
    }

    @Override
    public void execute(C context) {
        List<Migration<C>> migrations = getMigrations();
        if (migrations.isEmpty()) {
            logger.info("Found no pending migrations to apply");
            return;
        }

        logger.info("Apply " + migrations.size() + " pending migration(s)");

        // New orders continue after the existing history: with three recorded entries, the new
        // ones get orders 3, 4 and so on.
        int orderOffset = getOrderOffset();
        List<HistoryEntry> newHistory = new ArrayList<>(migrations.size());

        for (int i = 0; i < migrations.size(); i++) {
            Migration<C> migration = migrations.get(i);
            logger.info("Migrate " + migration.getName());
            migration.migrate(context);

            HistoryEntry entry = new HistoryEntry(
                    orderOffset + i,
                    migration.getName(),
                    LocalDateTime.now(),
                    migration.getAuthor(),
                    migration.getDescription(),
                    libraryInfo.getVersion());
            newHistory.add(entry);
        }

        logger.info("Apply changes");
        // Reached only if no migrate call threw, so a failed run stores no new entries.
        historyStorage.pushHistory(newHistory);
    }

    private List<Migration<C>> getMigrations() {
        List<Migration<C>> migrations = migrationModel.getPendingMigrations();
        // With amount 2 and five pending migrations, the first two are taken; amount 0 yields an
        // empty list.
        int n = Math.min(amount, migrations.size());
        return migrations.subList(0, n);
    }

    private int getOrderOffset() {
        List<HistoryEntry> history = migrationModel.getHistory();
        return history.isEmpty() ? 0 : history.size();
    }

}
