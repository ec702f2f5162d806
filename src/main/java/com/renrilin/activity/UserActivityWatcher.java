/*
 * Polls the driver on one daemon thread and calls the listeners only when the user flips between
 * active and idle; start fixes the delay and both intervals until stop.
 */
package com.renrilin.activity;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Watches the user's activity through the OS driver and tells its listeners when the user becomes idle (no input
 * for the idle delay) and active again. While the user is idle it asks the driver often, so that activity is seen
 * at once; while the user is active it asks less often.
 */
public class UserActivityWatcher {

    private static final Logger log = Logger.getLogger(UserActivityWatcher.class.getName());

    private final IUserActivityDriver driver;
    /**
     * Copy-on-write so listeners can change from any thread while check iterates over them on the
     * watcher thread.
     */
    private final List<IUserActivityListener> listeners = new CopyOnWriteArrayList<IUserActivityListener>();
    private Thread thread;
    /**
     * Volatile because stop writes it on the caller's thread while the loop reads it on the
     * watcher thread.
     */
    private volatile boolean running;
    private boolean idle;

    public UserActivityWatcher(IUserActivityDriver driver) {
        this.driver = driver;
    }

    public void addListener(IUserActivityListener listener) {
        listeners.add(listener);
    }

    public void removeListener(IUserActivityListener listener) {
        listeners.remove(listener);
    }

    /**
     * Starts watching; the user counts as active until the first idle delay has passed without input.
     *
     * @param idleDelay milliseconds without input after which the user is idle
     * @param idleCheckInterval milliseconds between two looks at the driver while the user is idle
     * @param activeCheckInterval milliseconds between two looks at the driver while the user is active
     */
    public synchronized void start(final long idleDelay, final long idleCheckInterval, final long activeCheckInterval) {
        // A second start while running is ignored, even with other values.
        if (running) {
            return;
        }
        running = true;
        idle = false;
        thread = new Thread(new Runnable() {
            public void run() {
                while (running) {
                    check(idleDelay);
                    try {
                        // Uses the state check just set, so the first sleep after going idle
                        // already uses the idle interval.
                        Thread.sleep(idle ? idleCheckInterval : activeCheckInterval);
                    } catch (InterruptedException e) {
                        // An interrupt from stop ends the thread even in the middle of a sleep.
                        return;
                    }
                }
            }
        }, "UserActivityWatcher");
        thread.setDaemon(true);
        thread.start();
    }

    public synchronized void stop() {
        running = false;
        if (thread != null) {
            thread.interrupt();
            thread = null;
        }
    }

    /**
     * One look at the driver: tells the listeners when the user changed between active and idle.
     */
    void check(long idleDelay) {
        final long idleTime;
        try {
            idleTime = driver.getIdleTime();
        } catch (Throwable e) {
            // A failing driver is logged and leaves the state and the listeners untouched; the
            // loop tries again after the usual sleep.
            log.log(Level.WARNING, "Unable to get the user's idle time, " + e, e);
            return;
        }
        // At or over the delay counts as idle: with a delay of 60000, an idle time of 60000 is
        // idle and 59999 is active.
        final boolean nowIdle = idleTime >= idleDelay;
        // Listeners hear each transition once, on the watcher thread.
        if (nowIdle == idle) {
            return;
        }
        idle = nowIdle;
        for (IUserActivityListener listener : listeners) {
            if (nowIdle) {
                listener.idle();
            } else {
                listener.active();
            }
        }
    }
}
