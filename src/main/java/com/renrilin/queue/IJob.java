package com.renrilin.queue;

/**
 * A job that a job queue runs, such as a CopyJob. The queue's events hand jobs out as IJob.
 */
public interface IJob {
}
