/*
 * Every method locks this object. Offers and polls go through the inner queue and keep the running
 * size total in step, and every change of that total wakes waiting threads, so put, take and the
 * timed forms all wait on this monitor.
 */
package com.renrilin.concurrent;

import com.renrilin.queue.ISized;
import com.renrilin.queue.RelativeSizedQueue;

import java.util.AbstractQueue;
import java.util.Collection;
import java.util.Iterator;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * A blocking queue over another whose items may together take at most maxSize (the sum of their sizes): an offer
 * waits while the item does not fit. One item larger than maxSize is still taken into an empty queue, so it cannot
 * block for ever.
 */
public class BlockingRelativeSizedQueue<T extends ISized> extends AbstractQueue<T> implements RelativeSizedQueue<T> {

	private final BlockingQueue<T> queue;
	private final long maxSize;
	private long size;

	public BlockingRelativeSizedQueue(BlockingQueue<T> queue, long maxSize) {
		this.queue = queue;
		this.maxSize = maxSize;
	}

	private boolean fits(T item) {
		// Example: with maxSize 100, an empty queue takes an item of 150; a queue holding 60 makes
		// an item of 50 wait, while one of 40 fits.
		return size == 0 || size + item.size() <= maxSize;
	}

	@Override
	public synchronized boolean offer(T item) {
		// The inner queue may refuse as well, for example when it is bounded itself; the total is
		// then left unchanged.
		if (!fits(item) || !queue.offer(item)) {
			return false;
		}
		size += item.size();
		notifyAll();
		return true;
	}

	@Override
	public synchronized boolean offer(T item, long timeout, TimeUnit unit) throws InterruptedException {
		long deadline = System.nanoTime() + unit.toNanos(timeout);
		while (!fits(item)) {
			long left = deadline - System.nanoTime();
			if (left <= 0) {
				return false;
			}
			// The wait lets the monitor go so that a poll can free room, then the loop checks
			// again.
			TimeUnit.NANOSECONDS.timedWait(this, left);
		}
		return offer(item);
	}

	@Override
	public synchronized void put(T item) throws InterruptedException {
		// Also waits while the inner queue refuses; any notifyAll wakes it to try again.
		while (!offer(item)) {
			wait();
		}
	}

	@Override
	public synchronized T poll() {
		T item = queue.poll();
		if (item != null) {
			size -= item.size();
			notifyAll();
		}
		return item;
	}

	@Override
	public synchronized T poll(long timeout, TimeUnit unit) throws InterruptedException {
		long deadline = System.nanoTime() + unit.toNanos(timeout);
		T item;
		while ((item = poll()) == null) {
			long left = deadline - System.nanoTime();
			if (left <= 0) {
				return null;
			}
			TimeUnit.NANOSECONDS.timedWait(this, left);
		}
		return item;
	}

	@Override
	public synchronized T take() throws InterruptedException {
		T item;
		while ((item = poll()) == null) {
			wait();
		}
		return item;
	}

	@Override
	public synchronized T peek() {
		return queue.peek();
	}

	@Override
	public synchronized int size() {
		// The number of items, not their total size, which getRelativeSize gives.
		return queue.size();
	}

	@Override
	public synchronized long getRelativeSize() {
		return size;
	}

	@Override
	public synchronized void clear() {
		queue.clear();
		size = 0;
		notifyAll();
	}

	@Override
	public synchronized int remainingCapacity() {
		// In size units, clamped to int range; a total above maxSize gives 0.
		return (int) Math.max(0, Math.min(Integer.MAX_VALUE, maxSize - size));
	}

	@Override
	public synchronized int drainTo(Collection<? super T> c) {
		return drainTo(c, Integer.MAX_VALUE);
	}

	@Override
	public synchronized int drainTo(Collection<? super T> c, int maxElements) {
		int n = 0;
		T item;
		// Goes through poll, so each drained item lowers the total and wakes waiters.
		while (n < maxElements && (item = poll()) != null) {
			c.add(item);
			n++;
		}
		return n;
	}

	@Override
	public synchronized Iterator<T> iterator() {
		// Iterates a copy taken under the lock, so changes made during iteration do not show in
		// it.
		return new java.util.ArrayList<>(queue).iterator();
	}
}
