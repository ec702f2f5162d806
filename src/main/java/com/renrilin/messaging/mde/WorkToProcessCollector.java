/*
 * Lets a processing thread sleep briefly until new queues or completed units of work arrive.
 * Producers add to one of two collectors and release a semaphore permit. The processor calls
 * waitForWork, which returns at once if either collector has items and otherwise blocks until a
 * permit arrives or 100 ms pass. It never takes work itself, so the caller must read the
 * collectors afterwards, and clearMoreWorkNotifications discards permits left from releases
 * already handled.
 */
package com.renrilin.messaging.mde;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

import java.util.Objects;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * These classes collect chunks of work together for processing.
 *
 */
class WorkToProcessCollector {

    private static final Logger log = LoggerFactory.getLogger(WorkToProcessCollector.class, "MDE::");

    // Wait For Work: Allow up to 100ms to receive a message before we return to the processor.
    private static final long DEFAULT_WAIT_TIME_MS = 100;
    private final String name;
    private final MessageQueuesCollector newWorkCollector;
    private final CompletedWorkCollector completedWorkCollector;
    private final Semaphore waitForWork;

    WorkToProcessCollector(final String name) {
        this.name = name;
        this.newWorkCollector = new MessageQueuesCollector();
        this.completedWorkCollector = new CompletedWorkCollector();
        // Starts with no permits, so the first wait blocks until something is added or the timeout
        // ends.
        this.waitForWork = new Semaphore(0);
    }

    /**
     * The caller supplies the semaphore, so another owner holding it can also release it and wake
     * this collector's waiter.
     */
    WorkToProcessCollector(final String name, final Semaphore waitForWorkSemaphore) {
        this.name = name;
        this.newWorkCollector = new MessageQueuesCollector();
        this.completedWorkCollector = new CompletedWorkCollector();
        this.waitForWork = waitForWorkSemaphore;
    }

    void waitForWork() {
        try {
            boolean newWork = isMoreWorkAvailable();
            if (!newWork) {
                log.trace("{}->Waiting For Work", name);
                // A permit released between the emptiness check above and this call is still
                // counted, so that wake-up is not lost; the timeout bounds the sleep when nothing
                // arrives.
                final boolean notified = this.waitForWork.tryAcquire(DEFAULT_WAIT_TIME_MS,
                        TimeUnit.MILLISECONDS);
                log.trace("Wait Notified: {}", notified);
            }
        } catch (final InterruptedException e) {
            // clear the interrupt status
            Thread.interrupted();
            // this is not a big deal, trace for testing/qa analysis
            log.trace("{}->Interrupted", name, e);
        }
    }

    private boolean isMoreWorkAvailable() {
        return this.newWorkCollector.hasItems() || this.completedWorkCollector.hasItems();
    }

    void clearMoreWorkNotifications() {
        this.waitForWork.drainPermits();
    }

    void addNewWork(final MdeMessageQueue queue) {
        Objects.requireNonNull(queue, "Work Queue Must Not Be Null");
        this.newWorkCollector.add(queue);
        notifyMoreWork();
    }

    void addCompletedWork(final UnitOfWork unitOfWork) {
        this.completedWorkCollector.add(unitOfWork);
        notifyMoreWork();
    }

    void notifyMoreWork() {
        this.waitForWork.release();
    }

    MessageQueuesCollector getNewWorkCollector() {
        return this.newWorkCollector;
    }

    CompletedWorkCollector getCompletedWorkCollector() {
        return this.completedWorkCollector;
    }
}
