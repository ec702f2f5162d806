/*
 * Wraps a ByteBuffer whose position the channel advances as bytes go out. The done() hook lets
 * subclasses release the bytes when sending ends.
 */
package com.renrilin.nio;

import java.nio.ByteBuffer;

/**
 * Bytes to send: the remaining bytes of a buffer. done() is called once they have been sent.
 */
public class DataBuffer {

	private final ByteBuffer buffer;

	public DataBuffer(ByteBuffer buffer) {
		this.buffer = buffer;
	}

	public ByteBuffer getBuffer() {
		return buffer;
	}

	/**
	 * Called once the bytes have been sent, or will not be; the default does nothing.
	 */
	public void done() {
	}

	@Override
	public String toString() {
		return "DataBuffer[" + buffer + "]";
	}
}
