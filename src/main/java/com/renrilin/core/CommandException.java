package com.renrilin.core;

/**
 * A command failed with one of its error codes.
 */
public class CommandException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private final Enum<?> error;

    public CommandException(Enum<?> error, String message) {
        super(message + " (" + error + ")");
        this.error = error;
    }

    /**
     * A failure with no error code of its own.
     */
    public CommandException(String message) {
        super(message);
        this.error = null;
    }

    /**
     * A failure with no error code of its own; its message is formatted as log lines are ({} takes the next param).
     */
    public CommandException(String format, Object... params) {
        super(com.renrilin.logging.Logger.processObjects(false, format, params));
        this.error = null;
    }

    public Enum<?> getError() {
        return error;
    }
}
