/*
 * add starts a batch and its delay timer together, fills the batch, and hands it over once a limit
 * is reached. A timer that fires later finds its batch gone and does nothing. The batch and timer
 * fields are guarded by this object's lock.
 */
package com.renrilin.batcher;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Gathers items into batches and hands each batch to its callback, on the executor: when the batch reaches the
 * maximum size or number of items, or when the maximum delay has passed since its first item, whichever comes
 * first.
 */
public class TimedBatcher<T> {

	/** Takes the batches, one at a time. */
	public interface BatchCallback<T> {
		void onBatchReady(IBatch<T> batch);
	}

	/**
	 * Volatile because setMaxBatchSize changes it without the lock; the new limit applies from the
	 * next add.
	 */
	private volatile long maxBatchSize;
	private final int maxBatchNumItems;
	private final long maxBatchDelayMs;
	private final IBatchFactory<T> batchFactory;
	private final ScheduledExecutorService executor;
	private final BatchCallback<T> callback;

	private IBatch<T> batch;
	private ScheduledFuture<?> timer;

	public TimedBatcher(long maxBatchSize, int maxBatchNumItems, long maxBatchDelayMs, IBatchFactory<T> batchFactory,
			ScheduledExecutorService executor, BatchCallback<T> callback) {
		this.maxBatchSize = maxBatchSize;
		this.maxBatchNumItems = maxBatchNumItems;
		this.maxBatchDelayMs = maxBatchDelayMs;
		this.batchFactory = batchFactory;
		this.executor = executor;
		this.callback = callback;
	}

	public void setMaxBatchSize(long maxBatchSize) {
		this.maxBatchSize = maxBatchSize;
	}

	public synchronized void add(T item) {
		if (batch == null) {
			batch = batchFactory.newBatch();
			IBatch<T> timed = batch;
			// The timer captures this batch rather than the field, so flush can tell whether it is
			// still the current one.
			timer = executor.schedule(() -> flush(timed), maxBatchDelayMs, TimeUnit.MILLISECONDS);
		}
		batch.add(item);
		// Example: with maxBatchNumItems 3, the third add hands over the batch before the delay is
		// up.
		if (batch.size() >= maxBatchSize || batch.numItems() >= maxBatchNumItems) {
			IBatch<T> full = batch;
			// The timer may already be running; flush's identity check then drops its call.
			timer.cancel(false);
			batch = null;
			// The callback runs on the executor, outside this lock, so add does not wait for it.
			executor.execute(() -> callback.onBatchReady(full));
		}
	}

	private void flush(IBatch<T> timed) {
		synchronized (this) {
			if (batch != timed) {
				return;
			}
			batch = null;
		}
		callback.onBatchReady(timed);
	}
}
