/*
 * A message with no content: it serializes to zero bytes and ignores any incoming bytes.
 */
package com.renrilin.messaging.message;

/**
 * A message with no content; its type alone says what it means.
 */
public abstract class EmptyMessage extends Message {

	private static final long serialVersionUID = 1L;

	/**
	 * One empty array is shared by all instances; a zero-length array has no elements a caller
	 * could change.
	 */
	private static final byte[] EMPTY = new byte[0];

	@Override
	public byte[] toBytes() {
		return EMPTY;
	}

	@Override
	public void fromBytes(byte[] bytes) {
	}
}
