/*
 * Carries one long, written as 8 big-endian bytes.
 */
package com.renrilin.messaging.message;

import java.nio.ByteBuffer;

/**
 * A message whose content is one long, sent as its 8 bytes.
 */
public abstract class LongMessage extends Message {

	private static final long serialVersionUID = 1L;

	private long value;

	public LongMessage() {
	}

	public LongMessage(long value) {
		this.value = value;
	}

	public long getValue() {
		return value;
	}

	@Override
	public byte[] toBytes() {
		// ByteBuffer defaults to big-endian, so the value 1 becomes seven zero bytes followed by
		// 1.
		return ByteBuffer.allocate(8).putLong(value).array();
	}

	@Override
	public void fromBytes(byte[] bytes) {
		// Reads the first 8 bytes. Fewer than 8 throws BufferUnderflowException, and any extra
		// bytes are ignored.
		value = ByteBuffer.wrap(bytes).getLong();
	}

	@Override
	public String toString() {
		return super.toString() + value;
	}
}
