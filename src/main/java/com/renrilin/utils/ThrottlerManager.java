/*
 * Holds only the nested ThrottlerInstance interface, which adds nothing to IThrottlerInstance; the
 * private constructor keeps the class from being instantiated.
 */
package com.renrilin.utils;

import com.renrilin.throttle.IThrottlerInstance;

/**
 * The older name of com.renrilin.throttle.ThrottlerManager, as the file transfer and copy code name it.
 */
public final class ThrottlerManager {

    /**
     * One user's share of a throttler.
     */
    public interface ThrottlerInstance extends IThrottlerInstance {
    }

    private ThrottlerManager() {
    }
}
