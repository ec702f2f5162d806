/*
 * A checked exception that always carries a message and the exception that caused it.
 */
package com.renrilin.backup.exception;

/**
 * Thrown when the backup manager cannot create a backup client or server for an identity.
 */
public class BackupException extends Exception {

    private static final long serialVersionUID = 1L;

    public BackupException(String message, Exception cause) {
        super(message, cause);
    }
}
