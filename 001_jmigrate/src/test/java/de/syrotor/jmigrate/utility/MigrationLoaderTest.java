/*
 * Tests the migration loaders against fixture packages. The package loader must instantiate only
 * the public, concrete classes it finds, also in a class directory whose path holds a space, and
 * it must reject migrations that are not public or are non-static nested classes. The composite
 * loader must join its loaders' results in the order the loaders are given.
 */
package de.syrotor.jmigrate.utility;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static de.syrotor.jmigrate.MigrationToolTest.assertFails;

import de.syrotor.jmigrate.Migration;
import de.syrotor.jmigrate.utility.fixture.PublicMigration;

import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MigrationLoaderTest {

    /**
     * Ends in a dot, so a package suffix can be appended.
     */
    private static final String PACKAGE = "de.syrotor.jmigrate.utility.";

    @Test
    void packageLoaderLoadsPublicConcreteMigrationsOfThePackageOnly() {
        List<Migration<Object>> migrations = new PackageMigrationLoader<>(PACKAGE + "fixture").loadMigrations();

        // Exactly one instance, of PublicMigration, must come back.
        assertEquals(List.of(PublicMigration.class), migrations.stream().map(Object::getClass).toList());
    }

    @Test
    void packageLoaderReadsAClassDirectoryWhosePathHasASpace(@TempDir Path directory) throws Exception {
        // The space becomes %20 in the directory URL, which the loader must decode to find the
        // files.
        Path root = directory.resolve("class dir");
        Path fixture = root.resolve("de/syrotor/jmigrate/utility/fixture");
        Files.createDirectories(fixture);
        // Puts the compiled fixture class under its package path in the new root.
        Files.copy(Path.of(PublicMigration.class.getResource("PublicMigration.class").toURI()),
                fixture.resolve("PublicMigration.class"));

        // The parent is the test class loader, so the package is found in two places.
        try (URLClassLoader classLoader = new URLClassLoader(new URL[] { root.toUri().toURL() },
                getClass().getClassLoader())) {
            // the test classes and the copy both hold the package
            assertEquals(2, new PackageMigrationLoader<>(PACKAGE + "fixture", classLoader).loadMigrations().size());
        }
    }

    @Test
    void packageLoaderRejectsNonPublicAndNonStaticNestedMigrations() {
        // These packages hold a package-private migration and a non-static inner migration.
        assertFails("Migration class must be public", () -> new PackageMigrationLoader<>(PACKAGE + "hidden").loadMigrations());
        assertFails("Nested migration class must be static",
                () -> new PackageMigrationLoader<>(PACKAGE + "inner").loadMigrations());
    }

    @Test
    void compositeLoaderJoinsLoadersInOrder() {
        Migration<Object> first = new PublicMigration();
        Migration<Object> second = new PublicMigration();

        List<Migration<Object>> migrations = new CompositeMigrationLoader<>(() -> List.of(first), () -> List.of(second))
                .loadMigrations();

        // Elements keep the order of the loaders and stay the same instances.
        assertEquals(List.of(first, second), migrations);
    }

}
