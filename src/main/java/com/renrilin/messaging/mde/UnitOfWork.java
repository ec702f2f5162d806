/*
 * Base class of the work items that a message queue runs. run() times the subclass's handleWork
 * against the queue's session, records success or failure, and always reports back through the
 * context's workComplete. The MDE thread sets the work group and the queue timing fields, and
 * reads the results after completion. Fields written by the worker thread are volatile so that the
 * thread receiving the completed unit sees them.
 */
package com.renrilin.messaging.mde;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.messaging.ISession;

/**
 * One piece of work of a message queue, run by a worker of its work group's executor. When it ends it goes back to
 * the MDE thread as completed work.
 */
abstract class UnitOfWork implements Runnable {

    private static final Logger log = LoggerFactory.getLogger(UnitOfWork.class, "MDE::");

    private final UnitOfWorkContext unitOfWorkContext;
    private WorkGroup workGroup;
    private volatile WorkResult result;
    private volatile Throwable failure;
    private volatile long startTime;
    private volatile long endTime;
    private long lastTimeWorkCompletedForMessageQueue;
    private long mdeMessageQueuePullTime;

    UnitOfWork(UnitOfWorkContext unitOfWorkContext) {
        this.unitOfWorkContext = unitOfWorkContext;
    }

    /**
     * Does the work for the queue's session.
     */
    abstract void handleWork(ISession session) throws Exception;

    @Override
    public void run() {
        // Times come from the context's clock rather than the system clock, so they can be
        // compared with the MDE's other timestamps.
        startTime = unitOfWorkContext.getClock().currentTimeMillis();
        try {
            handleWork(unitOfWorkContext.getMdeMessageQueue().getSession());
            result = WorkResult.SUCCESS;
        } catch (Throwable t) {
            failure = t;
            // Only a failed ShutdownWork gets FAILED_SHUTDOWN_QUEUE; every other failure, startup
            // units included, gets FAILED.
            result = this instanceof ShutdownWork ? WorkResult.FAILED_SHUTDOWN_QUEUE : WorkResult.FAILED;
            log.warn("Work failed. work={}", this, t);
        } finally {
            // This runs in finally so the end time is set and the unit is handed back even when
            // handleWork throws. The end time is written before workComplete so the receiver of
            // the unit sees it.
            endTime = unitOfWorkContext.getClock().currentTimeMillis();
            unitOfWorkContext.workComplete(this);
        }
    }

    UnitOfWorkContext getUnitOfWorkContext() {
        return unitOfWorkContext;
    }

    WorkGroup getWorkGroup() {
        return workGroup;
    }

    void setWorkGroup(WorkGroup workGroup) {
        this.workGroup = workGroup;
    }

    WorkResult getResult() {
        return result;
    }

    Throwable getFailure() {
        return failure;
    }

    long getStartTime() {
        return startTime;
    }

    long getEndTime() {
        return endTime;
    }

    long getLastTimeWorkCompletedForMessageQueue() {
        return lastTimeWorkCompletedForMessageQueue;
    }

    void setLastTimeWorkCompletedForMessageQueue(long lastTimeWorkCompletedForMessageQueue) {
        this.lastTimeWorkCompletedForMessageQueue = lastTimeWorkCompletedForMessageQueue;
    }

    long getMdeMessageQueuePullTime() {
        return mdeMessageQueuePullTime;
    }

    void setMdeMessageQueuePullTime(long mdeMessageQueuePullTime) {
        this.mdeMessageQueuePullTime = mdeMessageQueuePullTime;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[queue=" + unitOfWorkContext.getMdeMessageQueue().getName() + "]";
    }
}
