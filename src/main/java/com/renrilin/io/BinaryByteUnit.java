/*
 * Each unit holds its byte count as a power of two. asBytes multiplies exactly, so 3 GIGABYTE is
 * 3,221,225,472 and an overflowing product throws ArithmeticException.
 */
package com.renrilin.io;

/**
 * Units of bytes in powers of 1024.
 */
public enum BinaryByteUnit {
	BYTE(1L), KILOBYTE(1L << 10), MEGABYTE(1L << 20), GIGABYTE(1L << 30), TERABYTE(1L << 40);

	private final long bytes;

	BinaryByteUnit(long bytes) {
		this.bytes = bytes;
	}

	/** The number of bytes in the given count of this unit. */
	public Long asBytes(long count) {
		return Math.multiplyExact(count, bytes);
	}
}
