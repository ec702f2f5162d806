package com.renrilin.throttle;

/**
 * One user's share of a throttler: long-running work calls {@link #throttle()} between its steps, and the call
 * pauses it as long as the throttler says.
 */
public interface IThrottlerInstance {

    void throttle();
}
