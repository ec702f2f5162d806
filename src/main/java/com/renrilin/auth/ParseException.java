/*
 * Has two constructors, with and without a cause, and as a RuntimeException callers need neither
 * catch nor declare it.
 */
package com.renrilin.auth;

/**
 * A permission string or permission class could not be read. Unchecked: permission enums resolve their values while
 * their constants are built.
 */
public class ParseException extends RuntimeException {

    /**
     * Fixed, so that serialized instances stay compatible across builds.
     */
    private static final long serialVersionUID = 1L;

    public ParseException(String message) {
        super(message);
    }

    public ParseException(String message, Throwable cause) {
        super(message, cause);
    }
}
