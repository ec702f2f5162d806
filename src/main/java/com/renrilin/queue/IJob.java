/*
 * A lifecycle driven by JobQueue: next calls start, finish calls stop unless the job was canceled,
 * and JobQueue.cancel calls cancel.
 */
package com.renrilin.queue;

/**
 * A job that a job queue runs, such as a CopyJob. The queue's events hand jobs out as IJob.
 */
public interface IJob {

    long getId();

    /**
     * True once the job finished, or was canceled.
     */
    boolean isDone();

    boolean isCanceled();

    /**
     * The job starts running.
     */
    void start();

    /**
     * The job stops running, finished (done) or not.
     */
    void stop(boolean done);

    /**
     * The job is not to run (any more).
     */
    void cancel();
}
