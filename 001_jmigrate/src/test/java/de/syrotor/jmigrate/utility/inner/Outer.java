/*
 * Holds a non-static inner migration, which the package loader must refuse.
 */
package de.syrotor.jmigrate.utility.inner;

import de.syrotor.jmigrate.Migration;

public class Outer {

    public class Inner implements Migration<Object> {
        public void migrate(Object context) {
        }
    }

}
