/*
 * Keeps two FIFO lists, priority and normal, plus the list being sent, all under the object's
 * lock, since write() adds on user threads while the Reactor drains on its own. The Reactor calls
 * getCurrent(), reports bytes with sent() and calls currentDone() when the list is through.
 * numBytes tracks queued minus sent bytes and decides whether a discardable list is refused.
 */
package com.renrilin.nio.net;

import com.renrilin.nio.DataBufferList;

import java.util.LinkedList;

/**
 * What a connection has still to send, in order, except that priority lists go ahead of the others (never into the
 * middle of a list being sent). A discardable list is refused while more than the limit of bytes is waiting.
 */
public class SendBufferQueue {

	/**
	 * Thrown when a discardable list is refused.
	 */
	public static class DiscardedException extends Exception {

		private static final long serialVersionUID = -1217357347419983316L;

		public DiscardedException(String message) {
			super(message);
		}
	}

	private final LinkedList<DataBufferList> priority = new LinkedList<DataBufferList>();

	private final LinkedList<DataBufferList> normal = new LinkedList<DataBufferList>();

	private final long maxBytesForDiscardable;

	private DataBufferList current;

	private long numBytes;

	public SendBufferQueue(long maxBytesForDiscardable) {
		this.maxBytesForDiscardable = maxBytesForDiscardable;
	}

	public synchronized void add(DataBufferList list) throws DiscardedException {
		// The test uses the bytes already waiting, not the new list's size. With a limit of
		// 1,048,576, a queue holding exactly that still takes a discardable list of any size,
		// while one holding 1,048,577 refuses it. Lists that are not discardable are always taken.
		if (list.isDiscardable() && numBytes > maxBytesForDiscardable) {
			throw new DiscardedException("Send queue holds " + numBytes + " bytes, discarding " + list);
		}
		(list.isPriority() ? priority : normal).add(list);
		numBytes += list.remaining();
	}

	/**
	 * The list being sent: the one started before, else the next one; null when nothing waits.
	 */
	public synchronized DataBufferList getCurrent() {
		if (current == null) {
			// A started list stays current until currentDone(), so a priority list added meanwhile
			// waits for it to finish. After that, priority lists go first, oldest first.
			current = !priority.isEmpty() ? priority.removeFirst() : normal.pollFirst();
		}
		return current;
	}

	/**
	 * Count sent bytes of the current list.
	 */
	public synchronized void sent(long bytes) {
		numBytes -= bytes;
	}

	/**
	 * The current list has been sent.
	 */
	public synchronized void currentDone() {
		current = null;
	}

	public synchronized boolean isEmpty() {
		// The current list counts as pending, so a partly sent list keeps the connection asking to
		// write.
		return current == null && priority.isEmpty() && normal.isEmpty();
	}

	/**
	 * Empty the queue, telling every waiting list it is done with.
	 */
	public synchronized void clear() {
		if (current != null) {
			current.done();
			current = null;
		}
		for (DataBufferList list : priority) {
			list.done();
		}
		for (DataBufferList list : normal) {
			list.done();
		}
		priority.clear();
		normal.clear();
		// Reset to zero along with the lists, since nothing waits any more.
		numBytes = 0;
	}

	public synchronized long getNumBytes() {
		return numBytes;
	}

	@Override
	public synchronized String toString() {
		return "SendBufferQueue[#priority = " + priority.size() + ", #normal = " + normal.size() + ", numBytes = " + numBytes + "]";
	}
}
