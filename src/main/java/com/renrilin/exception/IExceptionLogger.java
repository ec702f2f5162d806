package com.renrilin.exception;

/**
 * A logger that keeps the activity of a thread so that an {@link IDebugException} can carry it; its
 * <code>toString()</code> is the log text that <code>addLogs(IExceptionLogger)</code> takes over.
 */
public interface IExceptionLogger {
}
