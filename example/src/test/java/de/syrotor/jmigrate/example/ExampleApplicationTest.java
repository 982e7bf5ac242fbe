/*
 * Drives ExampleApplication end to end in a temporary directory and reads its report from a
 * captured System.err. After each command it checks that the CSV history and the H2 database
 * agree: the history names the first n migrations, and the person table has the matching columns
 * and rows. It also covers help, version, show and validate output, including how the return value
 * treats unknown words and failed validation.
 */
package de.syrotor.jmigrate.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.syrotor.jmigrate.HistoryEntry;
import de.syrotor.jmigrate.file.FileHistoryStorage;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ExampleApplicationTest {

    /**
     * Migration names in the history are full class names, so this prefix ends in a dot.
     */
    private static final String PACKAGE = "de.syrotor.jmigrate.example.migrations.";
    /**
     * Listed in the order the tool applies them.
     */
    private static final List<String> MIGRATIONS = List.of("M1CreateTable", "M2AddColumn", "M3InsertRow");

    @TempDir
    Path directory;

    private final ByteArrayOutputStream log = new ByteArrayOutputStream();
    private final PrintStream standardError = System.err;

    @BeforeEach
    void captureLog() {
        // Autoflush, so every message is in the buffer before it is read.
        System.setErr(new PrintStream(log, true));
    }

    @AfterEach
    void restoreLog() {
        // Restores the real stream, so later tests and output are not captured.
        System.setErr(standardError);
    }

    @Test
    void helpListsTheCommandsAndUnknownOrNoWordsAreNotHandled() {
        assertTrue(run("help"));
        assertTrue(log.toString().contains("rollback n -> rollback n applied migrations"));
        // An unknown word returns false and prints the help text.
        assertFalse(run("unknown"));
        assertTrue(log.toString().contains("migrate n  -> apply n pending migrations"));
        // No words at all are not handled either.
        assertFalse(run());
    }

    @Test
    void versionPrintsTheProjectVersion() {
        assertTrue(run("version"));
        assertTrue(log.toString().contains("Version: " + System.getProperty("project.version")));
    }

    @Test
    void migrateAndRollbackKeepHistoryAndDatabaseInStep() throws SQLException {
        // A non-numeric count is still handled, returns true, logs the error and applies nothing.
        assertTrue(run("migrate", "x"));
        assertTrue(log.toString().contains("Invalid number of migrations"));
        assertApplied(0);
        run("migrate", "2");
        assertApplied(2);
        // Without a count, rollback undoes one migration; migrate then applies all pending ones.
        run("rollback");
        assertApplied(1);
        run("migrate");
        assertApplied(3);
        run("rollback", "2");
        assertApplied(1);
    }

    @Test
    void showAndValidateReportHistoryAndPendingMigrations() throws IOException {
        run("migrate", "1");

        assertTrue(run("show"));
        assertTrue(log.toString().contains("Found 1 history entries\n\norder | name"));
        assertTrue(log.toString().contains("\n0     | " + PACKAGE + "M1CreateTable | "));
        assertTrue(log.toString().contains("Found 2 pending migrations\n\nname"));
        assertTrue(log.toString().contains(PACKAGE + "M3InsertRow | jmigrate example | Insert the first person"));

        assertTrue(run("validate"));
        assertTrue(log.toString().contains("Validation passed"));
        // Appends an entry for a migration that does not exist.
        Files.writeString(directory.resolve("history.csv"), "1,gone,2026-12-17T08:30:00,,,1.0\n",
                StandardOpenOption.APPEND);
        // A failed validation is reported in the log, not through the return value.
        assertTrue(run("validate"));
        assertTrue(log.toString().contains("Validation failed"));
    }

    private boolean run(String... args) {
        // Clears the log, so each check sees only this run's output.
        log.reset();
        return ExampleApplication.run(directory, args);
    }

    private void assertApplied(int n) throws SQLException {
        List<String> history = new FileHistoryStorage(directory.resolve("history.csv")).loadHistory().stream()
                .map(HistoryEntry::getMigrationName).toList();
        assertEquals(MIGRATIONS.subList(0, n).stream().map(name -> PACKAGE + name).toList(), history);

        try (Connection connection = DriverManager.getConnection("jdbc:h2:" + directory.resolve("example"))) {
            int columns = count(connection, "SELECT COUNT(*) FROM INFORMATION_SCHEMA.COLUMNS WHERE TABLE_NAME = ?", "PERSON");
            // Columns after n migrations: none without the table, id and name after M1, plus email
            // after M2, and M3 adds no column.
            assertEquals(new int[]{0, 2, 3, 3}[n], columns);
            // The row query is skipped when there is no table, since selecting from it would fail.
            // Only M3 inserts a row.
            assertEquals(n == 3 ? 1 : 0, columns == 0 ? 0 : count(connection, "SELECT COUNT(*) FROM person"));
        }
    }

    private static int count(Connection connection, String sql, Object... parameters) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            for (int i = 0; i < parameters.length; i++) {
                statement.setObject(i + 1, parameters[i]);
            }
            try (ResultSet result = statement.executeQuery()) {
                // COUNT(*) always returns one row, so the result is read without checking next.
                result.next();
                return result.getInt(1);
            }
        }
    }

}
