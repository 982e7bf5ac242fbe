/*
 * Turns the first command-line argument into one operation on the MigrationTool and reports each
 * outcome through the logger instead of standard output. The boolean from handleCommandLineArgs
 * tells the caller whether a known command ran. The migrate and rollback commands may take a count
 * as a second argument; a count that is not a number is logged rather than thrown. The show
 * command asks the tool for history and pending migrations and hands them to a HistoryFormatter to
 * build text tables.
 */
package de.syrotor.jmigrate.cli;

import de.syrotor.jmigrate.HistoryEntry;
import de.syrotor.jmigrate.Migration;
import de.syrotor.jmigrate.MigrationTool;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CliAdapter {

    private static final Logger logger = LoggerFactory.getLogger(CliAdapter.class);

    private final HistoryFormatter historyFormatter = new HistoryFormatter();

    private final MigrationTool migrationTool;

    public CliAdapter(MigrationTool migrationTool) {
        this.migrationTool = migrationTool;
    }

    /**
     * Returns true only when args[0] is a known command, even if that command then logs an error.
     * An empty array returns false without printing help, while an unknown word prints help and
     * also returns false. Arguments after the second are ignored.
     */
    public boolean handleCommandLineArgs(String... args) {
        if (args.length < 1) {
            return false;
        }

        switch (args[0]) {
            case "help" -> {
                help();
                return true;
            }
            case "version" -> {
                version();
                return true;
            }
            case "show" -> {
                show();
                return true;
            }
            case "validate" -> {
                validate();
                return true;
            }
            case "migrate" -> {
                migrate(args);
                return true;
            }
            case "rollback" -> {
                rollback(args);
                return true;
            }
            default -> {
                help();
                return false;
            }
        }
    }

    private void help() {
        logger.info("Execute help\n\n" +
            "jmigrate command line help:\n\n" +
            "example: java -jar app.jar migrate 1\n\n" +
            "migrate    -> apply all pending migrations\n" +
            "migrate n  -> apply n pending migrations\n" +
            "rollback   -> rollback 1 applied migration\n" +
            "rollback n -> rollback n applied migrations\n" +
            "validate   -> validate history and migrations\n" +
            "show       -> show history and pending migrations\n" +
            "version    -> show jmigrate version\n");
    }

    private void version() {
        logger.info("Execute version\n\nVersion: " + migrationTool.getVersion() + "\n");
    }

    private void show() {
        List<HistoryEntry> history = migrationTool.getHistory();
        String message = "Found " + history.size() + " history entries\n";
        // An empty list skips the table, so only its count line appears, such as "Found 0 history
        // entries".
        if (!history.isEmpty()) {
            message += "\n" + historyFormatter.formatHistory(history);
        }
        List<Migration> migrations = migrationTool.getPendingMigrations();
        message += "\nFound " + migrations.size() + " pending migrations\n";
        if (!migrations.isEmpty()) {
            message += "\n" + historyFormatter.formatMigrations(migrations);
        }
        logger.info("Execute show\n\n" + message);
    }

    private void validate() {
        try {
            migrationTool.validate();
            logger.info("Execute validate\n\nValidation passed\n");
        } catch (Exception e) {
            logger.error("Execute validate\n\nValidation failed\n", e);
        }
    }

    private void migrate(String[] args) {
        // Without a count, every pending migration is applied; "migrate 3" parses args[1] to 3 and
        // passes it to migrateN.
        if (args.length < 2) {
            logger.info("Execute migrate all");
            migrationTool.migrateAll();
            return;
        }
        String nString = args[1];
        logger.info("Execute migrate " + nString);
        try {
            int n = Integer.parseInt(nString);
            migrationTool.migrateN(n);
        } catch (NumberFormatException e) {
            logger.error("Invalid number of migrations: " + e.getMessage());
        }
    }

    private void rollback(String[] args) {
        // Unlike migrate, a missing count here means exactly one step, not all.
        if (args.length < 2) {
            logger.info("Execute rollback 1");
            migrationTool.rollbackN(1);
            return;
        }
        String nString = args[1];
        logger.info("Execute rollback " + nString);
        try {
            int n = Integer.parseInt(nString);
            migrationTool.rollbackN(n);
        } catch (NumberFormatException e) {
            logger.error("Invalid number of migrations: " + e.getMessage());
        }
    }

}
