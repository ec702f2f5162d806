/*
 * The instance methods need the caller to hold the lock; the static signalAll wraps lock, signal
 * and unlock for a caller that does not hold it.
 */
package com.renrilin.concurrent;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

/**
 * A lock with one condition to wait on: the holder awaits a signal, another thread signals it while holding the
 * lock.
 */
public class WaitLock extends ReentrantLock {

    private static final long serialVersionUID = 1L;

    private final Condition condition = newCondition();

    /**
     * Waits, holding the lock, until signalled or the time is up.
     *
     * @return false when the time ran out
     */
    public boolean await(long time, TimeUnit unit) throws InterruptedException {
        // Condition.await lets the lock go while waiting and holds it again on return; called
        // without the lock held, it throws IllegalMonitorStateException.
        return condition.await(time, unit);
    }

    /**
     * Wakes every waiter; the caller holds the lock.
     */
    public void signalAll() {
        condition.signalAll();
    }

    /**
     * Takes the lock, wakes every waiter and lets the lock go; nothing when the lock is null.
     */
    public static void signalAll(WaitLock lock) {
        // A null lock is ignored, so callers can signal a lock that may not have been created yet.
        if (lock == null) {
            return;
        }
        lock.lock();
        try {
            lock.signalAll();
        } finally {
            lock.unlock();
        }
    }
}
