package com.renrilin.messaging.mde;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

import java.util.Objects;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Consumer;

/**
 * <p>
 * A back pressure listener keeps track of the current size for a given message queue. It can determine when the size
 * gets too big (determined by a high water mark). At that time it will begin to apply back pressure. When the back
 * pressure is applied then it is up to the component that utilizes this component to determine if it takes action when
 * this occurs.
 * </p>
 * <p>
 * Once the back pressure has been applied the only way to remove it is to reduce the size of the message queue again.
 * This will occur when a message is consumed from the message queue. Once the size is below the low water mark then the
 * back pressure will be released. This will once again signal to the calling components that they are free to resume
 * sending work to the message queue.
 * </p>
 * <p>
 * It should be noted that back pressure is not a safety mechanism at all and there are no guarantees that back pressure
 * will not be exeeded. This means that it is possible that memory pressures can still occur.
 * </p>
 * <p>
 * There are two water marks to allow for "crossing and re-crossing" of the high water mark when a pileup of messages is
 * occurring frequently in the message queue.
 * </p>
 */
class BackPressure {
    /**
     * All back pressure transitions log under this "MDE::" prefix logger.
     */
    private static final Logger log = LoggerFactory.getLogger(BackPressure.class, "MDE::");

    /**
     * The factory substitutes this when no listener is given, so the listener field is never null
     * on that path and every transition can call it without a check.
     */
    public static final Consumer<Boolean> BACK_PRESSURE_LISTENER_NO_OP = backPressure -> {
    }; // Intentionally does nothing

    private final Consumer<Boolean> backPressureListener;
    private final long highWaterMark;
    private final long lowWaterMark;
    private final ReentrantLock lock;
    private final String name;
    /**
     * Guarded by lock. It holds the bytes of added messages minus the bytes of removed ones.
     * Zero-size messages never change it.
     */
    private long totalMessageDataSize;
    /**
     * Set to true once per crossing of the high mark. It goes back to false only through
     * releaseBackPressure.
     */
    private boolean isBackPressureApplied;

    BackPressure(String name, Consumer<Boolean> backPressureListener, long lowWaterMark, long highWaterMark) {
        this.name = name;
        this.backPressureListener = Objects.requireNonNull(backPressureListener, "BackPressureListener must not be null");
        this.highWaterMark = highWaterMark;
        this.lowWaterMark = lowWaterMark;
        lock = new ReentrantLock();
    }

    /**
     * Creates back pressure tracking that uses the given lock.
     */
    BackPressure(String name, Consumer<Boolean> backPressureListener, long lowWaterMark, long highWaterMark, ReentrantLock lock) {
        this.name = name;
        this.backPressureListener = backPressureListener;
        this.highWaterMark = highWaterMark;
        this.lowWaterMark = lowWaterMark;
        this.lock = lock;
    }

    /**
     * Gets the total size of the message data for the message queue
     *
     * @return the total size of the message data for the message queue
     */
    public long getTotalMessageDataSize() {
        lock.lock();
        try {
            return totalMessageDataSize;
        } finally {
            lock.unlock();
        }
    }

    /**
     * Returns whether or not back pressure has been applied
     *
     * @return true if back pressure has been applied, false otherwise
     */
    boolean isBackPressureApplied() {
        lock.lock();
        try {
            return isBackPressureApplied;
        } finally {
            lock.unlock();
        }
    }

    /**
     * Tracks the size of the message. Determines if it is time to apply back pressure or not.
     *
     * @param messageInfo the newly added message
     */
    void messageAdded(MessageInfo messageInfo) {
        int sizeOfMessageInBytes = messageInfo.getSizeOfMessageInBytes();
        // Zero-byte messages return before taking the lock, so they neither count nor trigger the
        // listener.
        if (sizeOfMessageInBytes == 0) {
            return;
        }
        lock.lock();
        try {
            totalMessageDataSize += sizeOfMessageInBytes;
            log.trace("Size increased to {} for {}", totalMessageDataSize, name);
            // Example with low 100 and high 200: totals of 150 and then 210 apply pressure once.
            // Further adds do not call the listener again until a release.
            if (!isBackPressureApplied && totalMessageDataSize >= highWaterMark) {
                applyBackPressure();
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * Runs with the lock held, so the listener executes inside the critical section. A listener
     * that blocks stalls every add and remove.
     */
    private void applyBackPressure() {
        log.debug("Applying back pressure for {}", name);
        isBackPressureApplied = true;
        backPressureListener.accept(true);
    }

    /**
     * Message was removed. Resize the totalMessageDataSize counter.
     *
     * @param messageInfo                  the removed message
     * @param backPressureReleaseCondition the condition to signal when back pressure should be released
     */
    void messageRemoved(MessageInfo messageInfo, Condition backPressureReleaseCondition) {
        int sizeOfMessageInBytes = messageInfo.getSizeOfMessageInBytes();
        if (sizeOfMessageInBytes == 0) {
            return;
        }
        lock.lock();
        try {
            totalMessageDataSize -= sizeOfMessageInBytes;
            log.trace("Size decreased to {} for {}", totalMessageDataSize, name);
            // Hysteresis: with low 100 and high 200, removing down to 150 keeps pressure on. It
            // lifts only at 100 or below.
            if (isBackPressureApplied && totalMessageDataSize <= lowWaterMark) {
                releaseBackPressure(backPressureReleaseCondition);
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * Releases back pressure and signals all back pressure listeners
     *
     * @param backPressureReleaseCondition the condition to signal when back pressure should be released
     */
    void releaseBackPressure(Condition backPressureReleaseCondition) {
        // There is no guard on the flag: each call tells the listener false and wakes waiters,
        // even if pressure was never applied.
        lock.lock();
        try {
            log.debug("Releasing back pressure for {}", name);
            isBackPressureApplied = false;
            backPressureListener.accept(false);
            // signalAll throws IllegalMonitorStateException unless the caller holds the lock that
            // created the condition. MdeMessageQueue calls this while holding its queue lock,
            // which owns the condition.
            backPressureReleaseCondition.signalAll();
        } finally {
            lock.unlock();
        }
    }
}
