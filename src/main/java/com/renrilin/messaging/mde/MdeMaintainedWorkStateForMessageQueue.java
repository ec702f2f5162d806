/*
 * Per-queue bookkeeping kept by the MDE thread: a flag for work that is routed or running, and the
 * last completion time. The completion time starts at the queue's creation time, so a new queue
 * already has an age to compare. markWorkCompleted stamps the time and clears the flag in one
 * call.
 */
package com.renrilin.messaging.mde;

/**
 * What the MDE thread keeps about one message queue: whether a unit of it is routed or running, and when its last
 * unit completed.
 */
class MdeMaintainedWorkStateForMessageQueue {

    private boolean workInProgress;
    private long lastTimeWorkCompleted;

    MdeMaintainedWorkStateForMessageQueue(long createdTime) {
        this.lastTimeWorkCompleted = createdTime;
    }

    boolean isWorkInProgress() {
        return workInProgress;
    }

    void markWorkInProgress() {
        workInProgress = true;
    }

    void clearWorkInProgress() {
        workInProgress = false;
    }

    long getLastTimeWorkCompleted() {
        return lastTimeWorkCompleted;
    }

    void markWorkCompleted(long endTime) {
        lastTimeWorkCompleted = endTime;
        workInProgress = false;
    }
}
