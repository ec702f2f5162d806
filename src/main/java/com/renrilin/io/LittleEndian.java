/*
 * Helpers that reverse the byte order of a value just read from a ByteBuffer. Each advances the
 * buffer's position by the value's size.
 */
package com.renrilin.io;

import java.nio.ByteBuffer;

/**
 * Reads little-endian values (as Windows lays them out) from a buffer at its position, moving the position on,
 * whatever the buffer's own byte order.
 */
public class LittleEndian {

	public static int getInt(ByteBuffer buf) {
		return Integer.reverseBytes(buf.getInt());
	}

	public static long getLong(ByteBuffer buf) {
		return Long.reverseBytes(buf.getLong());
	}

	public static char getChar(ByteBuffer buf) {
		return Character.reverseBytes(buf.getChar());
	}
}
