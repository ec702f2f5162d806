/*
 * Drives UserActivityWatcher with an idle-time source the test controls and a listener that
 * records each call. Every check(5000) compares the current idle time with the 5000 ms delay: 1000
 * stays active and reports nothing, 5000 reports idle once even when checked twice, a source that
 * throws changes nothing, and 10 reports active again.
 */
package com.renrilin.activity;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import org.junit.Test;

/**
 * The watcher tells its listeners once when the user's idle time passes the idle delay, and once when input comes
 * again; a driver that fails changes nothing.
 */
public class UserActivityWatcherTest {

    @Test
    public void tellsIdleAndActiveOnceEach() {
        final AtomicLong idleTime = new AtomicLong();
        // A negative idle time makes the source throw, for the case of a driver that cannot
        // report.
        final UserActivityWatcher watcher = new UserActivityWatcher(() -> {
            if (idleTime.get() < 0) {
                throw new IllegalStateException("no driver");
            }
            return idleTime.get();
        });
        final List<String> heard = new ArrayList<String>();
        watcher.addListener(new IUserActivityListener() {
            public void active() {
                heard.add("active");
            }

            public void idle() {
                heard.add("idle");
            }
        });
        idleTime.set(1000);
        watcher.check(5000);
        idleTime.set(5000);
        watcher.check(5000);
        // The second check at the same idle time must not report idle again.
        watcher.check(5000);
        idleTime.set(-1);
        // The throwing source neither reports anything nor resets the idle state, so the next
        // check can still report active.
        watcher.check(5000);
        idleTime.set(10);
        watcher.check(5000);
        assertEquals(List.of("idle", "active"), heard);
    }
}
