/*
 * Immutable pair of a block's source checksum and length, serialized inside a file version as the
 * reference to its metadata block; only the two values take part, with no check on them.
 */
package com.renrilin.engine.v3.messages;

import com.renrilin.crypto.MD5Value;

/**
 * A block named by its source checksum and length (e.g. a file version's metadata block).
 */
public class TransportBlockInfo implements java.io.Serializable {

	private static final long serialVersionUID = 1L;

	private final MD5Value sourceChecksum;
	private final long sourceLength;

	public TransportBlockInfo(MD5Value sourceChecksum, long sourceLength) {
		this.sourceChecksum = sourceChecksum;
		this.sourceLength = sourceLength;
	}

	public MD5Value getSourceChecksum() {
		return sourceChecksum;
	}

	public long getSourceLength() {
		return sourceLength;
	}

	@Override
	public String toString() {
		return "TransportBlockInfo[" + sourceChecksum + ", " + sourceLength + "]";
	}
}
