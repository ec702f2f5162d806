/*
 * Adds no behavior of its own: the message and the values after it go unchanged to DebugException.
 */
package com.renrilin.exception;

/**
 * Thrown when a method is given a parameter it cannot work with; the offending values travel as the exception's
 * objects.
 */
public class InvalidParamException extends DebugException {

    private static final long serialVersionUID = 1L;

    public InvalidParamException(final String message, final Object... objects) {
        super(message, objects);
    }
}
