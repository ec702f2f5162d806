/*
 * run calls queue.take and then handle in a loop until the queue closes, which take reports by
 * returning null.
 */
package com.renrilin.queue;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A daemon thread that takes items from a Queue one at a time and handles them, until the queue is closed. An
 * exception from handle() is logged and the worker goes on; an interrupt only cuts short the current wait or item.
 */
public abstract class QueueWorker<T> extends Thread {

	private static final Logger log = Logger.getLogger(QueueWorker.class.getName());

	protected final Queue<T> queue;

	public QueueWorker(String name, Queue<T> queue) {
		super(name);
		this.queue = queue;
		setDaemon(true);
	}

	protected abstract void handle(T item);

	@Override
	public void run() {
		// Checked each round, so a closed queue ends the loop between items.
		while (!queue.isClosed()) {
			T item;
			try {
				item = queue.take();
			} catch (InterruptedException e) {
				// An interrupt only repeats the loop; the thread ends only when the queue is
				// closed.
				continue;
			}
			if (item == null) {
				break;
			}
			try {
				handle(item);
			} catch (Throwable e) {
				// Throwable, Errors included, is caught so the thread keeps serving the queue.
				log.log(Level.WARNING, getName() + " exception handling " + item + ", e=" + e, e);
			}
		}
		log.fine(getName() + " finished.");
	}
}
