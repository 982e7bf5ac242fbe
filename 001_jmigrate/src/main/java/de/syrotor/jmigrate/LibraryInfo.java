package de.syrotor.jmigrate;

/**
 * Returns information about jmigrate
 */
interface LibraryInfo {

    /**
     * @return the version
     */
    String getVersion();

}
