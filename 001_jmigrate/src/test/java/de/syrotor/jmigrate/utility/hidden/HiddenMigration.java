/*
 * A package-private migration that the package loader must refuse as not public.
 */
package de.syrotor.jmigrate.utility.hidden;

import de.syrotor.jmigrate.Migration;

class HiddenMigration implements Migration<Object> {

    public void migrate(Object context) {
    }

}
