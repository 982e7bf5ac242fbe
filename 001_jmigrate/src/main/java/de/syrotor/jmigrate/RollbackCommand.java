/*
 * Undoes the most recently applied migrations, newest first, and then removes their history
 * entries. It takes the tail of the model's applied history pairs and calls rollback on each one
 * in reverse. The entries go to the history storage only after every rollback returns.
 */
package de.syrotor.jmigrate;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Rolls back the most recently applied migrations
 * @param <C> The context class
 */
class RollbackCommand<C> implements Command<C> {

    private static final Logger logger = LoggerFactory.getLogger(MigrationTool.class);

    private final MigrationModel<C> migrationModel;
    private final HistoryStorage historyStorage;
    /**
     * Defaults to rolling back everything that has been applied.
     */
    private int amount = Integer.MAX_VALUE;

    RollbackCommand(MigrationModel<C> migrationModel, HistoryStorage historyStorage) {
        this.migrationModel = migrationModel;
        this.historyStorage = historyStorage;
    }

    RollbackCommand<C> amount(int n) {
        this.amount = n;
        return this;
    }

    @Override
    public void execute(C context) {
        List<HistoryMigration<C>> migrations = getMigrations();
        if (migrations.isEmpty()) {
            logger.info("Found no applied migrations to rollback");
            return;
        }

        logger.info("Rollback " + migrations.size() + " applied migration(s)");

        List<HistoryEntry> history = new ArrayList<>(migrations.size());
        // Starting the iterator at the end walks the list backwards, so the latest applied
        // migration is undone first.
        ListIterator<HistoryMigration<C>> it = migrations.listIterator(migrations.size());

        while (it.hasPrevious()) {
            HistoryMigration<C> historyMigration = it.previous();
            Migration<C> migration = historyMigration.getMigration();
            logger.info("Rollback " + migration.getName());
            migration.rollback(context);
            history.add(historyMigration.getHistoryEntry());
        }

        logger.info("Apply changes");
        // Entries arrive newest first; if any rollback threw, including the default one that
        // rejects rollback, this is never reached.
        historyStorage.popHistory(history);
    }

    private List<HistoryMigration<C>> getMigrations() {
        List<HistoryMigration<C>> migrations = migrationModel.getAppliedHistoryMigrations();
        int n = Math.min(amount, migrations.size());
        // With five applied migrations and amount 2, this is subList(3, 5), the two latest.
        return migrations.subList(migrations.size() - n, migrations.size());
    }

}
