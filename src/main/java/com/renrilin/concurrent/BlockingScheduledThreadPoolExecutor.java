package com.renrilin.concurrent;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.Semaphore;

/**
 * A scheduled thread pool whose immediate tasks (execute, submit of a Callable) are bounded: while maxQueuedTasks of them are
 * waiting or running, the caller blocks until one ends. Delayed tasks (schedule) are not counted. A pool that is
 * shut down rejects new tasks as usual.
 */
public class BlockingScheduledThreadPoolExecutor extends ScheduledThreadPoolExecutor {

	private final Semaphore slots;
	private final int maxPoolSize;

	/**
	 * @param corePoolSize threads kept
	 * @param maxPoolSize threads at most (a scheduled pool runs its core threads only)
	 * @param maxQueuedTasks immediate tasks that may wait or run at once before a caller blocks
	 */
	public BlockingScheduledThreadPoolExecutor(int corePoolSize, int maxPoolSize, int maxQueuedTasks) {
		super(corePoolSize);
		this.maxPoolSize = maxPoolSize;
		this.slots = new Semaphore(maxQueuedTasks);
	}

	@Override
	public void execute(Runnable command) {
		acquireSlot();
		try {
			super.execute(() -> {
				try {
					command.run();
				} finally {
					slots.release();
				}
			});
		} catch (RejectedExecutionException e) {
			slots.release();
			throw e;
		}
	}

	@Override
	public <T> Future<T> submit(Callable<T> task) {
		acquireSlot();
		try {
			return super.submit(() -> {
				try {
					return task.call();
				} finally {
					slots.release();
				}
			});
		} catch (RejectedExecutionException e) {
			slots.release();
			throw e;
		}
	}

	private void acquireSlot() {
		try {
			slots.acquire();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new RejectedExecutionException("Interrupted while waiting for room in the queue", e);
		}
	}

	/** The immediate tasks waiting or running. */
	public int getQueueSize() {
		return getQueue().size();
	}

	@Override
	public String toString() {
		return super.toString() + "[maxPoolSize=" + maxPoolSize + "]";
	}
}
