/*
 * A semaphore holds the free slots. execute and submit(Callable) take a slot before handing the
 * task to the pool, and the task gives it back when it ends, or at once if the pool rejects the
 * task. beforeExecute records each pool thread, so acquireSlot can tell a pool thread from an
 * outside caller.
 */
package com.renrilin.concurrent;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.Semaphore;

/**
 * A scheduled thread pool whose immediate tasks (execute, submit of a Callable) are bounded: while maxQueuedTasks of
 * them are waiting or running, the caller blocks until one ends. Delayed tasks (schedule) are not counted. A task
 * that the pool's own threads hand in (e.g. a scheduled task queueing the next one) never blocks, since the thread
 * it would wait for is itself: it is taken beyond the bound. A pool that is shut down rejects new tasks as usual.
 */
public class BlockingScheduledThreadPoolExecutor extends ScheduledThreadPoolExecutor {

	private final Semaphore slots;
	private final int maxPoolSize;
	/**
	 * Weak keys let ended threads drop out; the set is synchronized because every pool thread adds
	 * to it.
	 */
	private final Set<Thread> poolThreads = Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<>()));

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
	protected void beforeExecute(Thread t, Runnable r) {
		// A thread is recorded when it starts its first task, which is before it can hand in any
		// task of its own.
		poolThreads.add(t);
		super.beforeExecute(t, r);
	}

	@Override
	public void execute(Runnable command) {
		boolean counted = acquireSlot();
		try {
			super.execute(() -> {
				try {
					command.run();
				} finally {
					// In a finally block, so a task that throws still frees its slot.
					if (counted) {
						slots.release();
					}
				}
			});
		} catch (RejectedExecutionException e) {
			if (counted) {
				slots.release();
			}
			throw e;
		}
	}

	@Override
	public <T> Future<T> submit(Callable<T> task) {
		boolean counted = acquireSlot();
		try {
			// done() runs on normal end, failure and cancellation alike, so each counted slot is
			// freed once.
			FutureTask<T> future = new FutureTask<T>(task) {
				@Override
				protected void done() {
					if (counted) {
						slots.release();
					}
				}
			};
			super.execute(future);
			return future;
		} catch (RejectedExecutionException e) {
			if (counted) {
				slots.release();
			}
			throw e;
		}
	}

	/** @return whether a slot was taken (a pool thread takes one only if one is free) */
	private boolean acquireSlot() {
		if (poolThreads.contains(Thread.currentThread())) {
			// When no slot is free, the task still goes in, and false tells the caller not to
			// release a slot for it.
			return slots.tryAcquire();
		}
		try {
			slots.acquire();
			return true;
		} catch (InterruptedException e) {
			// The interrupt flag is set again before the rejection is thrown.
			Thread.currentThread().interrupt();
			throw new RejectedExecutionException("Interrupted while waiting for room in the queue", e);
		}
	}

	/** The tasks waiting (immediate and delayed). */
	public int getQueueSize() {
		return getQueue().size();
	}

	@Override
	public String toString() {
		return super.toString() + "[maxPoolSize=" + maxPoolSize + "]";
	}
}
