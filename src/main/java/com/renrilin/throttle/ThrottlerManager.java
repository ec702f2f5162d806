/*
 * Holds only constants and cannot be instantiated. NO_THROTTLE's empty throttle() also makes its
 * inherited check() do nothing.
 */
package com.renrilin.throttle;

/**
 * The throttlers of the client. Work that is not to be slowed down passes {@link #NO_THROTTLE} where an
 * {@link IThrottlerInstance} is asked for.
 */
public final class ThrottlerManager {

    /**
     * A throttler instance that never pauses.
     */
    public static final IThrottlerInstance NO_THROTTLE = () -> {
    };

    private ThrottlerManager() {
    }
}
