package com.renrilin.crypto;

import com.renrilin.utils.ByteArray;

import java.util.Arrays;

/**
 * A SHA-256 checksum (32 bytes), compared by value. The null value (no bytes) stands for no checksum.
 */
public final class SHA256Value implements java.io.Serializable {

	private static final long serialVersionUID = 1L;

	private static final byte[] NO_BYTES = new byte[0];

	private final byte[] bytes;

	public SHA256Value(byte[] bytes) {
		this.bytes = bytes == null ? NO_BYTES : bytes.clone();
	}

	/** The value that stands for no checksum. */
	public static SHA256Value createNull() {
		return new SHA256Value(NO_BYTES);
	}

	public boolean isNull() {
		return bytes.length == 0;
	}

	public byte[] getBytes() {
		return bytes.clone();
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof SHA256Value && Arrays.equals(bytes, ((SHA256Value) o).bytes);
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(bytes);
	}

	@Override
	public String toString() {
		return isNull() ? "null" : ByteArray.asHex(bytes);
	}
}
