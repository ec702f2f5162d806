/*
 * Runs run() on a single thread, which polls the queue with a 500 ms timeout so that the running
 * flag is rechecked even while the queue stays empty. start creates the thread once; stop clears
 * the flag and interrupts the thread.
 */
package com.renrilin.queue;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * A thread that takes the items of a blocking queue one by one and handles them, until it is stopped. An exception
 * from one item is logged and the next is taken.
 */
public abstract class BlockingQueueWorker<T> implements Runnable {

	private static final Logger log = LoggerFactory.getLogger(BlockingQueueWorker.class);

	private final String threadName;
	private final BlockingQueue<T> queue;
	/**
	 * Volatile so the worker thread sees stop() without taking the lock.
	 */
	private volatile boolean running;
	private Thread thread;

	protected BlockingQueueWorker(String threadName, BlockingQueue<T> queue) {
		this.threadName = threadName;
		this.queue = queue;
	}

	protected abstract void handle(T item);

	public synchronized void start(boolean daemon) {
		// Once a thread has been created, start does nothing, even after stop, because thread is
		// never reset.
		if (thread != null) {
			return;
		}
		running = true;
		thread = new Thread(this, threadName);
		thread.setDaemon(daemon);
		thread.start();
	}

	public synchronized void stop() {
		running = false;
		if (thread != null) {
			thread.interrupt();
		}
	}

	@Override
	public void run() {
		while (running) {
			T item;
			try {
				item = queue.poll(500, TimeUnit.MILLISECONDS);
			} catch (InterruptedException e) {
				// An interrupt from stop lands here; the loop then rechecks running and exits.
				continue;
			}
			if (item == null) {
				continue;
			}
			try {
				handle(item);
			} catch (RuntimeException e) {
				// Only RuntimeExceptions are caught here; an Error ends the thread.
				log.warn("{} failed to handle {}", threadName, item, e);
			}
		}
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "[" + threadName + ", running=" + running + ", queued=" + queue.size() + "]";
	}
}
