/*
 * A checked exception carrying only a message, so callers of detection must catch or declare it.
 */
package com.renrilin.detect;

/**
 * Thrown when cloud-storage detection is asked for on an OS that has no location provider.
 */
public class InvalidOSDetectionException extends Exception
{
    private static final long serialVersionUID = 1L;

    public InvalidOSDetectionException(String message)
    {
        super(message);
    }
}
