/*
 * Groups DataBuffers that a connection's send queue treats as one entry, carrying the priority and
 * discardable flags the queue reads when adding. remaining() gives the size that the queue and the
 * rate limit count, and done() passes the end of the list on to each buffer.
 */
package com.renrilin.nio;

/**
 * Buffers sent one after the other as one unit (for example a header and its data). A priority list goes ahead of the
 * others waiting to be sent; a discardable one may be refused when too much is waiting.
 */
public class DataBufferList {

	private final DataBuffer[] buffers;

	private final boolean priority;

	private final boolean discardable;

	public DataBufferList(DataBuffer[] buffers, boolean priority, boolean discardable) {
		this.buffers = buffers;
		this.priority = priority;
		this.discardable = discardable;
	}

	public DataBuffer[] getBuffers() {
		return buffers;
	}

	public boolean isPriority() {
		return priority;
	}

	public boolean isDiscardable() {
		return discardable;
	}

	/**
	 * The bytes still to send.
	 */
	public long remaining() {
		// Sums the buffers' unsent bytes: buffers with 40 and 60 remaining give 100, and after 30
		// bytes of the first are sent, 70.
		long remaining = 0;
		for (DataBuffer buffer : buffers) {
			remaining += buffer.getBuffer().remaining();
		}
		return remaining;
	}

	/**
	 * Tell the buffers they are done with.
	 */
	public void done() {
		// Every buffer is told, including ones already fully sent or never started.
		for (DataBuffer buffer : buffers) {
			buffer.done();
		}
	}

	@Override
	public String toString() {
		return "DataBufferList[#buffers = " + buffers.length + ", remaining = " + remaining() + ", priority = " + priority
				+ ", discardable = " + discardable + "]";
	}
}
