package de.syrotor.jmigrate.example;

import de.syrotor.jmigrate.MigrationTool;
import de.syrotor.jmigrate.cli.CliAdapter;
import de.syrotor.jmigrate.file.FileHistoryStorage;
import de.syrotor.jmigrate.utility.PackageMigrationLoader;

import java.nio.file.Path;

/**
 * Embeds jmigrate as an application does: the history in history.csv and the migrations run on an H2
 * database, both in the working directory, and the command-line words handed to CliAdapter.
 */
public class ExampleApplication {

    public static void main(String[] args) {
        if (!run(Path.of(""), args)) {
            System.exit(1);
        }
    }

    static boolean run(Path directory, String... args) {
        MigrationTool tool = MigrationTool.create(
                new FileHistoryStorage(directory.resolve("history.csv")),
                new PackageMigrationLoader<>("de.syrotor.jmigrate.example.migrations"),
                new H2TransactionExecutor(directory.resolve("example")));
        return new CliAdapter(tool).handleCommandLineArgs(args);
    }

}
