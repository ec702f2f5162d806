/*
 * A LinkedList guarded by the instance lock, with take waiting and add calling notifyAll. After
 * close, add drops items silently and take returns null at once, which is how QueueWorker learns
 * to stop.
 */
package com.renrilin.queue;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * A first-in first-out queue that QueueWorkers take from, blocking while it is empty. A priority item goes to the
 * front. Once closed, it takes no more items and its workers end.
 */
public class Queue<T> {

	private final LinkedList<T> items = new LinkedList<T>();

	private boolean closed;

	public void add(T item) {
		add(item, false);
	}

	public synchronized void add(T item, boolean priority) {
		if (closed) {
			return;
		}
		if (priority) {
			// Priority items are added at the front, so of two priority items the later one is
			// taken first.
			items.addFirst(item);
		} else {
			items.addLast(item);
		}
		notifyAll();
	}

	/**
	 * The next item, waiting for one; null once the queue is closed.
	 */
	public synchronized T take() throws InterruptedException {
		while (items.isEmpty() && !closed) {
			wait();
		}
		// Checking closed first means a taker woken by close gets null rather than an exception
		// from removeFirst on the cleared list.
		return closed ? null : items.removeFirst();
	}

	public synchronized boolean contains(T item) {
		return items.contains(item);
	}

	public synchronized boolean remove(T item) {
		return items.remove(item);
	}

	public synchronized int size() {
		return items.size();
	}

	/**
	 * A copy of the waiting items, in order.
	 */
	public synchronized List<T> getCopy() {
		return new ArrayList<T>(items);
	}

	/**
	 * A copy of the first num waiting items.
	 */
	public synchronized List<T> getCopy(int num) {
		// Math.min keeps subList within bounds: num 5 on 3 items copies 3. A negative num fails.
		return new ArrayList<T>(items.subList(0, Math.min(num, items.size())));
	}

	/**
	 * Drop the waiting items and end the workers.
	 */
	public synchronized void close() {
		closed = true;
		items.clear();
		notifyAll();
	}

	public synchronized boolean isClosed() {
		return closed;
	}

	@Override
	public synchronized String toString() {
		return getClass().getSimpleName() + "[#items = " + items.size() + (closed ? ", closed" : "") + "]";
	}
}
