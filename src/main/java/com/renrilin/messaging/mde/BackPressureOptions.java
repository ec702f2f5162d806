package com.renrilin.messaging.mde;

/**
 * What MdeMessageQueue.addMessage does with a message while back pressure is applied to its queue.
 */
public enum BackPressureOptions {
    /** Block until the back pressure is released. */
    WAIT,
    /** Drop the message and throw MessageDiscardedException. */
    DISCARD_WITH_EXCEPTION,
    /** Drop the message and return false. */
    DISCARD_SILENTLY,
    /** Add the message anyway. */
    IGNORE
}
