/*
 * Pairs a shared setting (period and run duration) with per-work instances. Each ThrottlerInstance
 * keeps its own period start. A pause happens only inside throttle(), so the work must call it
 * often.
 */
package com.renrilin.utils;

/**
 * Throttles long-running work of the older engine (TargetBackupManager, BackupEntity, SyncHandler and the
 * maintenance queue): in each period the work runs for the run duration, then its instance pauses for the rest of the
 * period when it calls throttle(). A run duration of the period or more (or of 0 or less: never set) does not pause.
 */
public class Throttler {

    private final long period;

    /**
     * Volatile, so a change from setRunDuration() is seen by instances on other threads at their
     * next throttle().
     */
    private volatile long runDuration;

    /**
     * @param period the length of one run-and-pause period, in milliseconds
     */
    public Throttler(long period) {
        this.period = period;
        // Starting equal to the period means there is no pause until setRunDuration() gives a
        // smaller value.
        this.runDuration = period;
    }

    /**
     * @param runDuration how many milliseconds of each period the work runs
     */
    public void setRunDuration(long runDuration) {
        this.runDuration = runDuration;
    }

    public long getRunDuration() {
        return runDuration;
    }

    public long getPeriod() {
        return period;
    }

    /**
     * @return a new instance for one work (each instance counts its own period)
     */
    public ThrottlerInstance getInstance() {
        return new ThrottlerInstance();
    }

    /**
     * One work's share of the throttler.
     */
    public class ThrottlerInstance implements ThrottlerManager.ThrottlerInstance {

        /**
         * The first period starts when the instance is created.
         */
        private long periodStart = System.currentTimeMillis();

        public long getRunDuration() {
            return runDuration;
        }

        /**
         * Pauses for the rest of the period once the run duration of the period is used.
         */
        public void throttle() {
            // Read once, so the check and the comparisons below use one value even if it changes
            // meanwhile.
            long run = runDuration;
            if (run <= 0 || run >= period) {
                return;
            }
            long now = System.currentTimeMillis();
            long elapsed = now - periodStart;
            // Example with period 1000 and run 600: elapsed 400 does nothing, elapsed 700 sleeps
            // 300 and starts a new period, and elapsed 1200 starts a new period at once without a
            // pause.
            if (elapsed >= period) {
                periodStart = now;
            } else if (elapsed >= run) {
                try {
                    Thread.sleep(period - elapsed);
                } catch (InterruptedException e) {
                    // An interrupt ends the pause early and restores the thread's interrupt flag
                    // for the caller; a new period still starts.
                    Thread.currentThread().interrupt();
                }
                periodStart = System.currentTimeMillis();
            }
        }

        @Override
        public String toString() {
            return "ThrottlerInstance[runDuration=" + runDuration + ", period=" + period + "]";
        }
    }

    @Override
    public String toString() {
        return "Throttler[runDuration=" + runDuration + ", period=" + period + "]";
    }
}
