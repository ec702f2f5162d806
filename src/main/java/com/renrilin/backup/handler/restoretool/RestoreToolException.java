/*
 * Checked exception for a restore operation that could not be handed to a restore tool; the cause
 * may be null, as when no tool is set.
 */
package com.renrilin.backup.handler.restoretool;

/**
 * Thrown when the restore tool process that writes restored files for a user cannot be reached or fails.
 */
public class RestoreToolException extends Exception {

    private static final long serialVersionUID = 1L;

    public RestoreToolException(String message, Throwable cause) {
        super(message, cause);
    }
}
