/*
 * Supplies the library version by reading the "version" key from a properties resource on the
 * classpath. The resource is loaded on the first request and the cached value is served
 * afterwards. A missing resource, an unreadable file or an absent key raises a MigrationException.
 */
package de.syrotor.jmigrate;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Reads information about jmigrate from jmigrate.properties
 */
class ProductiveLibraryInfo implements LibraryInfo {

    private static final String PATH_TO_PROPERTIES = "/jmigrate.properties";
    private static final String VERSION_PROPERTY = "version";

    private String cachedVersion;

    @Override
    public String getVersion() {
        if (cachedVersion != null) {
            return cachedVersion;
        }

        cachedVersion = readVersionFromProperties();
        // A missing key leaves the cache null, so the next call reads the resource again and fails
        // again.
        if (cachedVersion == null) {
            throw new MigrationException(VERSION_PROPERTY + " property not specified in " + PATH_TO_PROPERTIES);
        }
        return cachedVersion;
    }

    private String readVersionFromProperties() {
        InputStream inputStream = getClass().getResourceAsStream(PATH_TO_PROPERTIES);
        if (inputStream == null) {
            throw new MigrationException("Cannot find " + PATH_TO_PROPERTIES + " on classpath");
        }

        Properties properties = new Properties();
        try {
            properties.load(inputStream);
            return properties.getProperty(VERSION_PROPERTY);
        } catch (IOException e) {
            throw new MigrationException("Cannot read properties from " + PATH_TO_PROPERTIES, e);
        } finally {
            // Runs on both success and failure, so the stream is closed whenever the resource was
            // found.
            try {
                inputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

}
