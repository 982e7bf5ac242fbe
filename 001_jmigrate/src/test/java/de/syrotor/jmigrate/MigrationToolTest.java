/*
 * Tests MigrationTool with an in-memory history, a migration list that the supplier hands out
 * live, and an executor that runs every command on one shared StringBuilder. Each Step appends
 * "+name" when migrated and "-name" when rolled back, so the context string records the order of
 * calls. A test first fills the migrations and history fields and then drives the tool. The
 * executor also keeps the last exception it let through, which shows whether an error was thrown
 * inside the command or was wrapped after it.
 */
package de.syrotor.jmigrate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

/**
 * Needed for the double cast below that puts an Object-context migration into the StringBuilder
 * list.
 */
@SuppressWarnings("unchecked")
public class MigrationToolTest {

    /**
     * The version every new history entry and getVersion must report, read from the
     * project.version system property.
     */
    private static final String VERSION = System.getProperty("project.version");

    private final List<Migration<StringBuilder>> migrations = new ArrayList<>();
    private final MemoryHistory history = new MemoryHistory();
    private final Executor executor = new Executor();
    /**
     * The supplier returns the live list, so migrations that a test adds after this line are still
     * seen by the tool.
     */
    private final MigrationTool<StringBuilder> tool = MigrationTool.create(history, () -> migrations, executor);

    @Test
    void createReadsTheContextClassFromANamedExecutorOnly() {
        TransactionExecutor<StringBuilder> lambda = command -> command.execute(new StringBuilder());
        assertFails("Could not find context class", () -> MigrationTool.create(history, () -> migrations, lambda));
        assertFails("Could not find context class",
                () -> MigrationTool.create(history, () -> migrations, new GenericExecutor<StringBuilder>()));
    }

    @Test
    void migrateAppliesPendingMigrationsInNameOrder() {
        // Added out of order. migrateN(1) applies a, then migrateAll applies b and c, and the
        // history orders 0, 1, 2 follow that sequence.
        migrations.addAll(List.of(new Step("c"), new Step("a"), new Step("b")));

        tool.migrateN(1);
        tool.migrateAll();

        assertEquals("+a+b+c", executor.context.toString());
        assertEquals(List.of("0 a author of a about a " + VERSION, "1 b author of b about b " + VERSION,
                "2 c author of c about c " + VERSION), describe(history.entries));
        // A negative count is an argument error, not a MigrationException.
        assertThrows(IllegalArgumentException.class, () -> tool.migrateN(-1));
    }

    @Test
    void rollbackUndoesTheLatestMigrationsFirst() {
        migrations.addAll(List.of(new Step("a"), new Step("b"), new Step("c")));
        tool.migrateAll();

        // Undoes c, then b, leaving only a.
        tool.rollbackN(2);
        assertEquals(List.of("a"), names(history.entries));
        tool.rollbackAll();

        assertEquals("+a+b+c-c-b-a", executor.context.toString());
        assertEquals(List.of(), history.entries);
    }

    @Test
    void rollbackFailsWholeWhenAMigrationHasNoRollback() {
        // NoRollback is named "0", so it sorts before a. rollbackAll therefore undoes a first and
        // then fails on "0".
        migrations.addAll(List.of(new NoRollback(), new Step("a")));
        tool.migrateAll();

        MigrationException e = assertThrows(MigrationException.class, tool::rollbackAll);

        // Identity with the executor's record shows the MigrationException was raised inside the
        // command.
        assertSame(e, executor.thrown);
        assertEquals("+a-a", executor.context.toString());
        // Although "-a" already ran on the context, both entries stay in the history, so the
        // rollback counts as failed as a whole.
        assertEquals(List.of("0", "a"), names(history.entries));
    }

    @Test
    void aFailingMigrationPushesNothing() {
        // a succeeds, then "fail" throws, and nothing may reach the history.
        migrations.addAll(List.of(new Step("a"), new Step("fail")));

        MigrationException e = assertThrows(MigrationException.class, tool::migrateAll);

        assertInstanceOf(IllegalStateException.class, e.getCause());
        // The executor saw the raw IllegalStateException, so the tool wraps it only after the
        // executor rethrows.
        assertSame(e.getCause(), executor.thrown);
        assertEquals(List.of(), history.entries);
    }

    @Test
    void gettersCombineHistoryAndMigrations() {
        migrations.addAll(List.of(new Step("b"), new Step("a"), new Step("c")));
        // b has order 1 and c has order 0, so sorting by order must give c, b, and a stays
        // pending.
        history.entries.addAll(List.of(entry(1, "b"), entry(0, "c")));

        tool.validate();
        assertEquals(List.of("c", "b"), names(tool.getHistory()));
        assertEquals(List.of("c", "b"), tool.getAppliedMigrations().stream().map(Migration::getName).toList());
        assertEquals(List.of("a"), tool.getPendingMigrations().stream().map(Migration::getName).toList());
        assertEquals(List.of("c", "b", "a"), tool.getMigrations().stream().map(Migration::getName).toList());
        assertEquals(VERSION, tool.getVersion());
    }

    @Test
    void validateRejectsUnknownHistoryDuplicateNamesAndWrongContext() {
        migrations.add(new Step("a"));
        // A history entry whose name matches no loaded migration.
        history.entries.add(entry(0, "gone"));
        assertFails("Cannot find migration gone", tool::validate);

        history.entries.clear();
        // A second "a" makes a duplicate name.
        migrations.add(new Step("a"));
        assertFails("Found duplicate migration name a", tool::validate);

        // Drops the duplicate at index 1.
        migrations.remove(1);
        // The cast compiles, so validate must catch the wrong context type at run time.
        migrations.add((Migration<StringBuilder>) (Migration<?>) new ObjectStep());
        assertFails("Migration class '" + ObjectStep.class + "' must have context type", tool::validate);
    }

    /**
     * Public and static so MigrationLoaderTest can reuse it. A prefix match lets messages carry
     * extra detail.
     */
    public static void assertFails(String message, Executable executable) {
        String actual = assertThrows(MigrationException.class, executable).getMessage();
        assertTrue(actual.startsWith(message), actual);
    }

    private static HistoryEntry entry(int order, String name) {
        // Author and description are empty, and the time is now.
        return new HistoryEntry(order, name, LocalDateTime.now(), "", "", VERSION);
    }

    private static List<String> names(List<HistoryEntry> entries) {
        return entries.stream().map(HistoryEntry::getMigrationName).collect(Collectors.toList());
    }

    private static List<String> describe(List<HistoryEntry> entries) {
        return entries.stream().map(e -> e.getOrder() + " " + e.getMigrationName() + " " + e.getAuthor() + " "
                + e.getDescription() + " " + e.getJmigrateVersion()).collect(Collectors.toList());
    }

    static class Step implements Migration<StringBuilder> {
        private final String name;

        Step(String name) {
            this.name = name;
        }

        public void migrate(StringBuilder context) {
            // "fail" throws before appending, so the context shows no trace of it.
            if (name.equals("fail"))
                throw new IllegalStateException("failed");
            context.append('+').append(name);
        }

        public void rollback(StringBuilder context) {
            context.append('-').append(name);
        }

        public String getName() {
            return name;
        }

        public String getAuthor() {
            return "author of " + name;
        }

        public String getDescription() {
            return "about " + name;
        }
    }

    /**
     * Overrides no rollback, so the tool must refuse to roll it back.
     */
    static class NoRollback implements Migration<StringBuilder> {
        public void migrate(StringBuilder context) {
        }

        public String getName() {
            return "0";
        }
    }

    /**
     * Its context type is Object, not StringBuilder.
     */
    static class ObjectStep implements Migration<Object> {
        public void migrate(Object context) {
        }
    }

    static class MemoryHistory implements HistoryStorage {
        final List<HistoryEntry> entries = new ArrayList<>();

        public List<HistoryEntry> loadHistory() {
            // Returns a copy, so the tool cannot change the stored entries through it.
            return new ArrayList<>(entries);
        }

        public void pushHistory(List<HistoryEntry> more) {
            entries.addAll(more);
        }

        public void popHistory(List<HistoryEntry> less) {
            // removeAll matches the given entries by equals.
            entries.removeAll(less);
        }
    }

    /**
     * One context lives across all commands. A thrown RuntimeException is stored and then rethrown
     * unchanged.
     */
    static class Executor implements TransactionExecutor<StringBuilder> {
        final StringBuilder context = new StringBuilder();
        RuntimeException thrown;

        public void execute(Command<StringBuilder> command) {
            try {
                command.execute(context);
            } catch (RuntimeException e) {
                thrown = e;
                throw e;
            }
        }
    }

    /**
     * Its type variable stays open, so no context class can be read from it.
     */
    static class GenericExecutor<T> implements TransactionExecutor<T> {
        public void execute(Command<T> command) {
        }
    }

}
