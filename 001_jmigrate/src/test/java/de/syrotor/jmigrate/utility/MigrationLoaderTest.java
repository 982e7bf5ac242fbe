package de.syrotor.jmigrate.utility;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static de.syrotor.jmigrate.MigrationToolTest.assertFails;

import de.syrotor.jmigrate.Migration;
import de.syrotor.jmigrate.utility.fixture.PublicMigration;

import java.util.List;

import org.junit.jupiter.api.Test;

class MigrationLoaderTest {

    private static final String PACKAGE = "de.syrotor.jmigrate.utility.";

    @Test
    void packageLoaderLoadsPublicConcreteMigrationsOfThePackageOnly() {
        List<Migration<Object>> migrations = new PackageMigrationLoader<>(PACKAGE + "fixture").loadMigrations();

        assertEquals(List.of(PublicMigration.class), migrations.stream().map(Object::getClass).toList());
    }

    @Test
    void packageLoaderRejectsNonPublicAndNonStaticNestedMigrations() {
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

        assertEquals(List.of(first, second), migrations);
    }

}
