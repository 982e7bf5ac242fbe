package de.syrotor.jmigrate;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The MigrationTool lets you migrate and rollback your database tables.
 *
 * The MigrationTool loads the migrations from a MigrationLoader and takes the history from a HistoryStorage.
 * To migrate or rollback a migration, it uses a TransactionExecutor to get the context instance.
 * If a migration or rollback fails, no changes will be applied.
 *
 * @param <C> The context class
 */
public final class MigrationTool<C> {

    private static final Logger logger = LoggerFactory.getLogger(MigrationTool.class);

    private TransactionExecutor<C> transactionExecutor;
    private MigrationLoader<C> migrationLoader;
    private HistoryStorage historyStorage;
    private MigrationModelFactory<C> migrationModelFactory;
    private LibraryInfo libraryInfo;
    private MigrationContextValidator<C> contextValidator;

    /**
     * Creates a new MigrationTool. Can be used similar to this
     *
     * MigrationTool<Connection> tool = MigrationTool.create(historyStorage, migrationLoader, executor);
     *
     * @param historyStorage reads and writes the history of applied migrations
     * @param migrationLoader loads all migrations
     * @param transactionExecutor manages the transaction boundaries and returns the context for migrations
     * @param <T> the context class
     * @return a new MigrationTool
     */
    public static <T> MigrationTool create(HistoryStorage historyStorage, MigrationLoader<T> migrationLoader, TransactionExecutor<T> transactionExecutor) {
        // Wires in the properties-based version and the plain MigrationModel constructor.
        return new MigrationTool<>(historyStorage, migrationLoader, transactionExecutor, MigrationModel::new, new ProductiveLibraryInfo());
    }

    MigrationTool(HistoryStorage historyStorage, MigrationLoader<C> migrationLoader, TransactionExecutor<C> transactionExecutor,
                  MigrationModelFactory<C> migrationModelFactory, LibraryInfo libraryInfo) {
        this.transactionExecutor = Objects.requireNonNull(transactionExecutor);
        this.migrationLoader = Objects.requireNonNull(migrationLoader);
        this.historyStorage = Objects.requireNonNull(historyStorage);
        this.migrationModelFactory = Objects.requireNonNull(migrationModelFactory);
        this.libraryInfo = libraryInfo;

        // Fails at construction if the context class cannot be read from the executor's execute
        // signature. Every loaded migration is later checked against that class.
        Class<C> contextClass = new ContextClassFinder<>(transactionExecutor).findContextClass();
        this.contextValidator = new MigrationContextValidator<>(contextClass);
        logger.info("Found context " + contextClass.getName());
    }

    /**
     * Returns the MigrationTool version
     * @return the version
     */
    public String getVersion() {
        return libraryInfo.getVersion();
    }

    /**
     * Validates the migration history. Checks if all applied migrations are known under the exact same name as in
     * migration history. If there is a mismatch, it throws a MigrationException.
     */
    public void validate() {
        // Building the model runs all checks: context type, duplicate names and history names
        // without a migration.
        createMigrationModel();
    }

    /**
     * Returns an unmodifiable list of history entries
     * @return List<HistoryEntry> history
     */
    public List<HistoryEntry> getHistory() {
        // Each getter loads migrations and history again; nothing is cached between calls.
        List<HistoryEntry> history =  createMigrationModel().getHistory();
        return Collections.unmodifiableList(history);
    }

    /**
     * Returns an unmodifiable list of applied migrations, ordered like the history
     * @return List<Migration> applied migrations
     */
    public List<Migration<C>> getAppliedMigrations() {
        List<Migration<C>> migrations = createMigrationModel().getAppliedMigrations();
        return Collections.unmodifiableList(migrations);
    }

    /**
     * Returns an unmodifiable list of pending migrations, sorted by name
     * @return List<Migration> pending migrations
     */
    public List<Migration<C>> getPendingMigrations() {
        List<Migration<C>> migrations = createMigrationModel().getPendingMigrations();
        return Collections.unmodifiableList(migrations);
    }

    /**
     * Returns an unmodifiable list of applied migrations (ordered like the history) followed by pending migrations
     * (sorted by name)
     * @return List<Migration> applied and pending migrations
     */
    public List<Migration<C>> getMigrations() {
        List<Migration<C>> migrations = createMigrationModel().getMigrations();
        return Collections.unmodifiableList(migrations);
    }

    /**
     * Applies all pending migrations
     */
    public void migrateAll() {
        // Loading and validation happen before the executor is invoked, so they run outside its
        // transaction.
        MigrationModel<C> migrationModel = createMigrationModel();
        MigrateCommand<C> command = new MigrateCommand<>(migrationModel, libraryInfo, historyStorage);
        doInContext(command);
    }

    /**
     * Applies the first n pending migrations, ordered by name
     * @param n the number of migrations to apply. n must be >= 0.
     */
    public void migrateN(int n) {
        // Zero applies nothing. A negative n is rejected here rather than failing later inside
        // subList.
        if (n < 0)
            throw new IllegalArgumentException("n must be >= 0");

        MigrationModel<C> migrationModel = createMigrationModel();
        MigrateCommand<C> command = new MigrateCommand<>(migrationModel, libraryInfo, historyStorage).amount(n);
        doInContext(command);
    }

    /**
     * Rolls back all applied migrations
     */
    public void rollbackAll() {
        MigrationModel<C> migrationModel = createMigrationModel();
        RollbackCommand<C> command = new RollbackCommand<>(migrationModel, historyStorage);
        doInContext(command);
    }

    /**
     * Rolls back the most recent migrations, ordered by the time of application
     * @param n the number of migrations to rollback. n must be >= 0.
     */
    public void rollbackN(int n) {
        // Zero rolls back nothing. An n larger than the number applied rolls back all of them.
        if (n < 0)
            throw new IllegalArgumentException("n must be >= 0");

        MigrationModel<C> migrationModel = createMigrationModel();
        RollbackCommand<C> command = new RollbackCommand<>(migrationModel, historyStorage).amount(n);
        doInContext(command);
    }

    private MigrationModel<C> createMigrationModel() {
        List<Migration<C>> migrations = migrationLoader.loadMigrations();
        List<HistoryEntry> history = historyStorage.loadHistory();
        // Context types are checked before the model compares names with history.
        contextValidator.validate(migrations);
        return migrationModelFactory.create(migrations, history);
    }

    private void doInContext(Command<C> command) {
        try {
            // The executor is expected to commit when the command returns and roll back when it
            // throws.
            transactionExecutor.execute(command);
        } catch (Exception e) {
            logger.error("Drop changes because of exception");
            // MigrationExceptions pass through unchanged and other exceptions are wrapped, so
            // callers see one exception type. Errors are not caught.
            if (e instanceof MigrationException)
                throw e;
            throw new MigrationException("Error during migration/rollback", e);
        }
    }

    /**
     * Lets model construction be swapped; create passes the MigrationModel constructor.
     */
    interface MigrationModelFactory<T> {
        MigrationModel<T> create(List<Migration<T>> migrations, List<HistoryEntry> history);
    }

}
