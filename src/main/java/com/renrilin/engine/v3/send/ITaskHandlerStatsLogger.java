/*
 * Callbacks a task handler makes as tasks are queued, rejected, put in a batch and sent, with
 * queue sizes passed alongside where relevant.
 */
package com.renrilin.engine.v3.send;

import com.renrilin.engine.v3.messages.AbstractSendTask;

/**
 * The statistics of a task handler: tasks queued or refused, added to a batch, and batches sent.
 */
public interface ITaskHandlerStatsLogger {

	void onTaskQueued(AbstractSendTask task, int queueSize);

	void onTaskRejected(AbstractSendTask task);

	void onAddedToBatch(AbstractSendTask task);

	void onBatchProcessed(long batchSizeInBytes, int queueSize);
}
