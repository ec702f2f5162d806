/*
 * The shared Instance reads the volatile priority on every call, so setPriority takes effect at
 * the work's next throttle. Time is kept per thread, so threads sharing the instance are each
 * measured on their own. pauseFor turns each thread's measured work time into a sleep.
 */
package com.renrilin.throttle;

/**
 * The backup work's throttler: its priority is the percent of the time the work may run. Each throttle() call of the
 * work pauses it in proportion to the time it ran since its last call (at 25%, 30 ms of work are followed by 90 ms of
 * pause), at most MAX_PAUSE_MS at a time; at 100% it never pauses.
 */
public class ThrottlerService implements IThrottlerService {

    static final long MAX_PAUSE_MS = 1000L;

    private volatile int priority = 100;
    private final IThrottlerInstance backupInstance = new Instance();

    @Override
    public IThrottlerInstance getBackupThrottlerInstance() {
        return backupInstance;
    }

    @Override
    public void setPriority(int priority) {
        // Clamped to the range 1 to 100: 0 would divide by zero in pauseFor, and 150 becomes 100.
        this.priority = Math.max(1, Math.min(100, priority));
    }

    @Override
    public String getInfo() {
        return "ThrottlerService[priority=" + priority + "%]";
    }

    /**
     * @return the pause after workMs of work at the priority
     */
    static long pauseFor(long workMs, int priority) {
        if (priority >= 100 || workMs <= 0) {
            return 0;
        }
        // Integer division rounds down. At 99, 50 ms of work gives 50*1/99 = 0 ms; at 1, 20 ms
        // gives 1980 ms, capped to 1000.
        return Math.min(MAX_PAUSE_MS, workMs * (100 - priority) / priority);
    }

    private final class Instance implements IThrottlerInstance {
        /**
         * The initial value is taken on a thread's first call, so that call measures next to no
         * work.
         */
        private final ThreadLocal<long[]> lastCall = ThreadLocal.withInitial(() -> new long[] { System.nanoTime() });

        @Override
        public void throttle() {
            long[] last = lastCall.get();
            long now = System.nanoTime();
            long pause = pauseFor((now - last[0]) / 1_000_000L, priority);
            // Below 100, a zero pause leaves the start time where it was, so short steps add up.
            // At 99, calls after 50 ms and then 99 ms of total work pause 0 ms and then 1 ms.
            if (pause > 0) {
                try {
                    Thread.sleep(pause);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                // The start is reset after the sleep so the pause is not counted as work. An
                // interrupt cuts the sleep short and restores the flag, but the start is still
                // reset.
                last[0] = System.nanoTime();
            } else if (priority >= 100) {
                // At 100 the start moves with every call, so a later drop in priority counts only
                // the work done after it.
                last[0] = now;
            }
        }
    }

    @Override
    public String toString() {
        return getInfo();
    }
}
