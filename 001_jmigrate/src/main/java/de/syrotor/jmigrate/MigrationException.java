package de.syrotor.jmigrate;

/**
 * Signals that migrations could not be loaded, validated, applied or rolled back. Unchecked, so
 * MigrationTool can rethrow it from its catch-all without declaring it.
 */
public class MigrationException extends RuntimeException {

    public MigrationException(String message) {
        super(message);
    }

    public MigrationException(String message, Throwable cause) {
        super(message, cause);
    }

}
