/*
 * A log4j2 logger that refuses every level. Every isEnabled overload returns false, getLevel
 * reports OFF, and logMessage discards anything that still reaches it. There is one shared
 * instance, and the private constructor allows no other.
 */
package com.renrilin.logging;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.Marker;
import org.apache.logging.log4j.message.Message;
import org.apache.logging.log4j.spi.AbstractLogger;

/**
 * A log4j logger that is never enabled and drops every message; backs {@link Logger#getNoOpLogger()}.
 */
final class NoOpLogger extends AbstractLogger {

    private static final long serialVersionUID = 1L;

    /**
     * One shared instance is enough, because the logger keeps no state beyond its name.
     */
    static final NoOpLogger INSTANCE = new NoOpLogger();

    private NoOpLogger() {
        // The name handed to AbstractLogger, shown wherever the logger's name is read.
        super("NoOp");
    }

    @Override
    public Level getLevel() {
        // OFF ranks above every real level, which matches the false answers of the isEnabled
        // overloads.
        return Level.OFF;
    }

    @Override
    public boolean isEnabled(Level level, Marker marker, Message message, Throwable t) {
        // AbstractLogger checks isEnabled before it builds a message, so with every overload
        // returning false, log calls stop there and their parameters are never formatted.
        return false;
    }

    @Override
    public boolean isEnabled(Level level, Marker marker, CharSequence message, Throwable t) {
        return false;
    }

    @Override
    public boolean isEnabled(Level level, Marker marker, Object message, Throwable t) {
        return false;
    }

    @Override
    public boolean isEnabled(Level level, Marker marker, String message, Throwable t) {
        return false;
    }

    @Override
    public boolean isEnabled(Level level, Marker marker, String message) {
        return false;
    }

    @Override
    public boolean isEnabled(Level level, Marker marker, String message, Object... params) {
        // AbstractLogger declares each of these overloads abstract, one for each parameter count,
        // so all of them must be present even though they all give the same answer.
        return false;
    }

    @Override
    public boolean isEnabled(Level level, Marker marker, String message, Object p0) {
        return false;
    }

    @Override
    public boolean isEnabled(Level level, Marker marker, String message, Object p0, Object p1) {
        return false;
    }

    @Override
    public boolean isEnabled(Level level, Marker marker, String message, Object p0, Object p1, Object p2) {
        return false;
    }

    @Override
    public boolean isEnabled(Level level, Marker marker, String message, Object p0, Object p1, Object p2, Object p3) {
        return false;
    }

    @Override
    public boolean isEnabled(Level level, Marker marker, String message, Object p0, Object p1, Object p2, Object p3,
            Object p4) {
        // As with the other counts, any parameter values passed here are ignored.
        return false;
    }

    @Override
    public boolean isEnabled(Level level, Marker marker, String message, Object p0, Object p1, Object p2, Object p3,
            Object p4, Object p5) {
        return false;
    }

    @Override
    public boolean isEnabled(Level level, Marker marker, String message, Object p0, Object p1, Object p2, Object p3,
            Object p4, Object p5, Object p6) {
        return false;
    }

    @Override
    public boolean isEnabled(Level level, Marker marker, String message, Object p0, Object p1, Object p2, Object p3,
            Object p4, Object p5, Object p6, Object p7) {
        return false;
    }

    @Override
    public boolean isEnabled(Level level, Marker marker, String message, Object p0, Object p1, Object p2, Object p3,
            Object p4, Object p5, Object p6, Object p7, Object p8) {
        return false;
    }

    @Override
    public boolean isEnabled(Level level, Marker marker, String message, Object p0, Object p1, Object p2, Object p3,
            Object p4, Object p5, Object p6, Object p7, Object p8, Object p9) {
        return false;
    }

    @Override
    public void logMessage(String fqcn, Level level, Marker marker, Message message, Throwable t) {
        // dropped
    }
}
