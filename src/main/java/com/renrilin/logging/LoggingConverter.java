package com.renrilin.logging;

/**
 * Plugged into {@link Logger#setLoggingConverter(LoggingConverter)} to format objects of chosen types with custom logic
 * when they are logged as message parameters.
 */
public interface LoggingConverter {

    /**
     * @return true if this converter formats the given (non-null) object
     */
    boolean shouldFormat(Object obj);

    /**
     * @return the text that stands for the object in a log message
     */
    String formatObject(Object obj);
}
