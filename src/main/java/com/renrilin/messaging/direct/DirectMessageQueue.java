/*
 * Hands messages from sending threads to one daemon worker thread, which delivers each to the
 * sender's session, through an in-memory queue capped by total message length. sendMessage appends
 * under the shared monitor and adds the length to currentSize. When the queue is full, a
 * discardable message fails with MessageDiscardedException and any other sender waits until the
 * worker frees room. The worker removes one message at a time under the same monitor, updates the
 * read counters, wakes waiting senders and then delivers outside the lock. Both loops stop once
 * the sender reports closed, and close() clears the queue and wakes every waiter.
 */
package com.renrilin.messaging.direct;

import com.renrilin.exception.DebugException;
import com.renrilin.messaging.IMessage;
import com.renrilin.messaging.ISharedMemoryMessage;
import com.renrilin.messaging.MessageDiscardedException;
import com.renrilin.messaging.MessageException;
import com.renrilin.messaging.MessagingClosed;
import com.renrilin.net.IOCounter;

import java.util.LinkedList;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DirectMessageQueue {

	private static final Logger log = Logger.getLogger(DirectMessageQueue.class.getName());

	private final DirectMessageSender sender;
	private final LinkedList<IMessage> messageList = new LinkedList<IMessage>();
	/**
	 * Byte limit on queued messages, 2 MiB by default; it is checked before adding, so the total
	 * can pass it by at most one message.
	 */
	private int maxSize = 2 * 1024 * 1024;
	/**
	 * Sum of message.length() over the messages in messageList; raised by sendMessage and lowered
	 * by the worker.
	 */
	private int currentSize;
	/**
	 * Zero-length array used only as the lock and wait/notify object shared by senders, the worker
	 * and close().
	 */
	private final Object[] monitor = new Object[0];

	DirectMessageQueue(DirectMessageSender sender, String workerName) {
		this.sender = sender;
		// The worker starts in the constructor and loops until the sender reports closed.
		new ReceiveWorker(workerName).start();
	}

	void close() {
		synchronized (monitor) {
			messageList.clear();
			monitor.notifyAll();
		}
	}

	void sendMessage(IMessage message, boolean discardable) throws MessageDiscardedException, MessagingClosed,
			MessageException {
		synchronized (monitor) {
			int len = message.length();

			for (;;) {
				if (sender.isClosed()) {
					// A message offered after the sender has closed is dropped without an
					// exception.
					return;
				}

				long now = System.currentTimeMillis();
				// An empty list always accepts, so a message longer than maxSize still gets
				// through; e.g. with currentSize 2,000,000 a 1,000,000-byte message is accepted
				// and currentSize becomes 3,000,000.
				if ((messageList.isEmpty() || currentSize < maxSize)) {
					// There is room in the queue.
					sender.getIoCounter().addWrite(len, now);
					sender.setLastWriteTime(now);

					// Enqueue the message.
					messageList.add(message);
					currentSize += len;
					monitor.notifyAll();
					break;
				}

				if (discardable) {
					// Discard message.
					if (log.isLoggable(Level.FINER)) {
						log.finer("DIRECT send...full but discardable so return: message=" + message);
					}

					throw new MessageDiscardedException(len);
				}
				try {
					// Queue is full; wait for the receiver to make room.
					monitor.wait();
					if (log.isLoggable(Level.FINER)) {
						log.finer("DIRECT After waiting to enqueue. waited(ms)="
								+ (System.currentTimeMillis() - now));
					}
				} catch (InterruptedException z) {
					// Clears the interrupt flag, and the loop then rechecks closed and room before
					// waiting again.
					Thread.interrupted();
				}
			}
		}
	}

	/**
	 * Special thread to receive IMessage
	 */
	private class ReceiveWorker extends Thread {

		public ReceiveWorker(String threadName) {
			super(threadName);
			// Daemon, so a worker blocked in wait does not keep the JVM running.
			setDaemon(true);
		}

		@Override
		public void run() {
			receiveMessages();
		}
	}

	private final void receiveMessages() {
		while (!sender.isClosed()) {
			IMessage message = null;
			synchronized (monitor) {
				// Only one message is taken per pass, so waiting senders are woken after each
				// removal.
				message = messageList.size() > 0 ? messageList.removeFirst() : null;
				if (message != null) {
					long now = System.currentTimeMillis();
					int len = message.length();
					// Update IOCounter.
					IOCounter io = sender.getIoCounter();
					if (io != null) {
						io.addRead(len, now);
					}

					sender.setLastReadTime(now);
					currentSize -= len;

					// Alert waiting writers that there is room in the queue.
					monitor.notifyAll();
				} else {
					long startTime = System.currentTimeMillis();
					try {
						// Sleeps until sendMessage enqueues or close() notifies, then the loop
						// rechecks isClosed.
						monitor.wait();
					} catch (InterruptedException z) {
						Thread.interrupted();
					}

					if (log.isLoggable(Level.FINER)) {
						log.finer("DIRECT After waiting to dequeue. waited(ms)="
								+ (System.currentTimeMillis() - startTime));
					}
				}
			}

			if (message != null) {
				try {
					// Delivery runs outside the monitor so that a slow receiver does not block
					// senders from enqueuing.
					sender.getSession().receiveMessage(message);

					if (message instanceof ISharedMemoryMessage) {
						// Return the shared memory block to the pool so we don't use too much
						// memory.
						((ISharedMemoryMessage) message).getSharedMemoryBuffer().free();
					}
				} catch (Throwable e) {
					// Any failure is logged and the loop goes on with the next message, so one bad
					// message does not stop the worker.
					DebugException d = new DebugException("DIRECT Exception receiving message for session="
							+ sender.getSession() + ", " + e, e);
					log.log(Level.WARNING, d.getMessage(), d);
				}
			}
		}
	}

	boolean isActive() {
		// True while any queued length has not yet been taken by the worker.
		return currentSize > 0;
	}

	int getNumberPendingMessages() {
		return messageList.size();
	}
}
