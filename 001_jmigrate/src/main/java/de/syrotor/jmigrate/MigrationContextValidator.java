/*
 * Checks that each migration's class has a public migrate method whose parameter is exactly the
 * context class found from the transaction executor; a mismatch raises a MigrationException naming
 * both types.
 */
package de.syrotor.jmigrate;

import java.util.List;

/**
 * Checks that all migrations have the correct context
 * @param <C> The context class
 */
class MigrationContextValidator<C> {

    private Class<C> contextClass;

    MigrationContextValidator(Class<C> contextClass) {
        this.contextClass = contextClass;
    }

    void validate(List<Migration<C>> migrations) {
        migrations.forEach(this::validate);
    }

    private void validate(Migration<C> migration) {
        try {
            migration.getClass().getMethod("migrate", contextClass);
        } catch (NoSuchMethodException e) {
            throw new MigrationException("Migration class '" +
                    migration.getClass() + "' must have context type '" + contextClass + "'", e);
        }
    }

}
