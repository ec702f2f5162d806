/*
 * Holds the per-socket state that the Reactor and user threads share: a send queue, the byte
 * counters for the rates, the last read and write times, and a closed flag. write() fills the
 * queue from any thread, and writeQueued() drains it on the Reactor's thread. The Reactor gives
 * the connection a ConnectionContext when it takes the socket; writes before that throw. Writes
 * after that ask the context for write interest, so the Reactor wakes and sends. close() runs
 * once, drops the queue and tells the Reactor, which tells the handler.
 */
package com.renrilin.nio.net;

import com.renrilin.nio.DataBuffer;
import com.renrilin.nio.DataBufferList;
import com.renrilin.utils.Counter;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Logger;

/**
 * One socket connection of a Reactor. The Reactor calls read() whenever the socket has bytes; write() queues buffers
 * that the Reactor sends as the socket takes them. The bytes each way are counted for the rates: the current one (the
 * last 5 s) and the average (the last minute).
 */
public abstract class Connection {

	protected static final Logger log = Logger.getLogger(Connection.class.getName());

	/**
	 * With 12 intervals of 5 s, the counters span 60 s.
	 */
	private static final long RATE_INTERVAL = 5 * 1000L;

	private static final int NUM_FOR_AVERAGE = 12;

	/**
	 * Discardable buffers are refused while more than this is waiting to be sent.
	 */
	private static final long MAX_BYTES_FOR_DISCARDABLE = 1024 * 1024;

	/**
	 * Shared between writing threads and the Reactor's thread; the queue's methods are
	 * synchronized.
	 */
	private final SendBufferQueue sendQueue = new SendBufferQueue(MAX_BYTES_FOR_DISCARDABLE);

	/**
	 * An AtomicBoolean, so that when several threads call close() at once, only one does the
	 * closing.
	 */
	private final AtomicBoolean closed = new AtomicBoolean();

	private volatile ConnectionContext context;

	private volatile long lastReadTime;

	private volatile long lastWriteTime;

	private final Counter readCounter = new Counter(RATE_INTERVAL, NUM_FOR_AVERAGE);

	private final Counter writeCounter = new Counter(RATE_INTERVAL, NUM_FOR_AVERAGE);

	private volatile SendRateLimiter sendRateLimiter;

	/**
	 * Read what the socket has; returns the number of bytes read. An exception closes the connection.
	 */
	public abstract int read() throws IOException;

	public ConnectionContext getContext() {
		return context;
	}

	void setContext(ConnectionContext context) {
		this.context = context;
	}

	/**
	 * Queue the buffers to be sent after those queued before (or ahead of them for a priority list).
	 */
	public void write(DataBufferList list) throws DisconnectedException, SendBufferQueue.DiscardedException {
		ConnectionContext ctx = context;
		// A null context means the socket was never registered. The list is released before
		// throwing, so its buffers are not held.
		if (ctx == null || isClosed()) {
			list.done();
			throw new DisconnectedException("Connection is closed, " + this);
		}
		// the Reactor's own thread (e.g. a handshake answered on connect) and priority lists do not wait
		SendRateLimiter limiter = sendRateLimiter;
		// acquire() sleeps the caller, so it is skipped on the Reactor's thread, where a sleep
		// would stall every other socket. An interrupt cuts the wait short; the list is still
		// queued and the interrupt flag is set again.
		if (limiter != null && !list.isPriority() && !ctx.getReactor().isReactorThread()) {
			try {
				limiter.acquire(list.remaining());
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		// add() throws DiscardedException for a discardable list when the queue is past its limit;
		// the list is then not queued.
		sendQueue.add(list);
		lastWriteTime = System.currentTimeMillis();
		// close() may have cleared the queue between the first check and add(). Clearing again
		// releases the list just added.
		if (isClosed()) {
			sendQueue.clear();
			throw new DisconnectedException("Connection is closed, " + this);
		}
		// Write interest is asked for last, so the Reactor finds the list already in the queue
		// when the socket turns writable.
		ctx.addWriteInterest();
	}

	/**
	 * Send what the socket takes now; called by the Reactor when the socket is writable. Returns true when nothing is
	 * left to send.
	 */
	boolean writeQueued() throws IOException {
		// getChannel() is null once the context is closed, so a send after close ends in an
		// exception.
		SocketChannel channel = context.getChannel();
		if (channel == null) {
			throw new DisconnectedException("Connection is closed, " + this);
		}
		for (DataBufferList list = sendQueue.getCurrent(); list != null; list = sendQueue.getCurrent()) {
			for (DataBuffer buffer : list.getBuffers()) {
				ByteBuffer bytes = buffer.getBuffer();
				if (bytes.hasRemaining()) {
					// A non-blocking write takes what the socket buffer has room for, possibly 0
					// bytes, and advances the buffer's position.
					int written = channel.write(bytes);
					sendQueue.sent(written);
					writeCounter.add(written);
					// A partial write means the socket is full. The method returns with the list
					// still current, so the next writable event resumes at the same buffer and
					// position.
					if (bytes.hasRemaining()) {
						return false;
					}
				}
			}
			// Only a fully sent list leaves the queue and is released. getCurrent() then hands out
			// the next one, priority lists first.
			sendQueue.currentDone();
			list.done();
		}
		return true;
	}

	/**
	 * Tell if something waits to be sent.
	 */
	public boolean isSendPending() {
		return !sendQueue.isEmpty();
	}

	public boolean isClosed() {
		return closed.get();
	}

	/**
	 * Close the socket; what was not sent is dropped. The Reactor's handler is told once.
	 */
	public void close() {
		if (closed.compareAndSet(false, true)) {
			ConnectionContext ctx = context;
			// Every queued list is released here. A connection that was never registered has no
			// context, so its handler is not told.
			sendQueue.clear();
			if (ctx != null) {
				ctx.close();
				ctx.getReactor().closed(this);
			}
		}
	}

	/**
	 * Count bytes read; called by the Reactor after read().
	 */
	void bytesRead(int bytes) {
		// read() may return 0, or -1 at end of stream; only positive counts reach the counter.
		if (bytes > 0) {
			readCounter.add(bytes);
		}
	}

	public double getReadRateInBytesPerSec() {
		return readCounter.getRate();
	}

	public double getAverageReadRateInBytesPerSec() {
		return readCounter.getAverageRate();
	}

	public double getWriteRateInBytesPerSec() {
		return writeCounter.getRate();
	}

	public double getAverageWriteRateInBytesPerSec() {
		return writeCounter.getAverageRate();
	}

	/**
	 * The limit that the sends of this connection keep to (shared with the other connections of its provider).
	 */
	public void setSendRateLimiter(SendRateLimiter sendRateLimiter) {
		// Passing null removes the limit. The field is volatile, so write() on any thread sees the
		// change.
		this.sendRateLimiter = sendRateLimiter;
	}

	public long getLastWriteTime() {
		return lastWriteTime;
	}

	public void setLastWriteTime(long lastWriteTime) {
		this.lastWriteTime = lastWriteTime;
	}

	public long getLastReadTime() {
		return lastReadTime;
	}

	public void setLastReadTime(long lastReadTime) {
		this.lastReadTime = lastReadTime;
	}

	@Override
	public String toString() {
		return "Connection[" + context + ", closed = " + isClosed() + ", " + sendQueue + "]";
	}
}
