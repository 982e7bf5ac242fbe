/*
 * Unchecked exception for failures in reading, writing or parsing the file-based history.
 */
package de.syrotor.jmigrate.file;

@SuppressWarnings("WeakerAccess")
class FileHistoryException extends RuntimeException {

    FileHistoryException(String s) {
        super(s);
    }

    FileHistoryException(String s, Throwable throwable) {
        super(s, throwable);
    }

}
