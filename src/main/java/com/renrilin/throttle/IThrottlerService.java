/*
 * Hands out the shared backup throttler instance and sets the priority that instance obeys;
 * getInfo reports the current setting. A priority change applies to work that already holds the
 * instance.
 */
package com.renrilin.throttle;

/**
 * The client's throttling of its background work: the backup work shares one throttler whose priority (the percent
 * of the time the work may run: the idle or the active rate of the backup config) can be changed while it runs.
 */
public interface IThrottlerService {

    IThrottlerInstance getBackupThrottlerInstance();

    /**
     * @param priority the percent of the time the throttled work may run (100: never paused)
     */
    void setPriority(int priority);

    /** A line on the throttler's state for the logs. */
    String getInfo();
}
