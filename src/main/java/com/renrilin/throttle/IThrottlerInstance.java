/*
 * A throttling hook for long work that also serves as a Control: its default check() just calls
 * throttle(), and getInfo falls back to toString(), so an implementor only has to supply
 * throttle().
 */
package com.renrilin.throttle;

import com.renrilin.io.Control;

/**
 * One user's share of a throttler: long-running work calls {@link #throttle()} between its steps, and the call
 * pauses it as long as the throttler says. It serves as a work's Control too: each check throttles.
 */
public interface IThrottlerInstance extends Control {

    void throttle();

    /**
     * @return the throttler's state as text, for logs
     */
    default String getInfo() {
        return toString();
    }

    @Override
    default void check() {
        throttle();
    }
}
