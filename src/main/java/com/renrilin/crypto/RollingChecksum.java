package com.renrilin.crypto;

/**
 * The weak, rolling checksum of a window of bytes (the rsync kind): the sum of the bytes and the sum of the running
 * sums, 16 bits each. Moving the window one byte on costs two additions, whatever its size. The window's bytes are
 * kept here, so the caller's buffer may move under it.
 */
public class RollingChecksum {

	private int a;
	private int b;
	private byte[] window = new byte[0];
	private int oldest;

	/** Start a window over len bytes of buf from off. */
	public void init(byte[] buf, int off, int len) {
		if (window.length != len) {
			window = new byte[len];
		}
		System.arraycopy(buf, off, window, 0, len);
		oldest = 0;
		a = 0;
		b = 0;
		for (int i = 0; i < len; i++) {
			int v = buf[off + i] & 0xff;
			a += v;
			b += (len - i) * v;
		}
	}

	/** Move the window one byte on: the oldest byte drops out, the given one comes in. */
	public void roll(byte in) {
		int out = window[oldest] & 0xff;
		window[oldest] = in;
		oldest = (oldest + 1) % window.length;
		a += (in & 0xff) - out;
		b += a - window.length * out;
	}

	public int getValue() {
		return ((b & 0xffff) << 16) | (a & 0xffff);
	}

	/** The checksum of all of data. */
	public static int calculate(byte[] data) {
		return calculate(data, 0, data.length);
	}

	/** The checksum of len bytes of buf from off, the same as init there then getValue. */
	public static int calculate(byte[] buf, int off, int len) {
		int a = 0;
		int b = 0;
		for (int i = 0; i < len; i++) {
			int v = buf[off + i] & 0xff;
			a += v;
			b += (len - i) * v;
		}
		return ((b & 0xffff) << 16) | (a & 0xffff);
	}

	/** The checksum of the bytes remaining in buf, which is left as it was. */
	public static int calculate(java.nio.ByteBuffer buf) {
		final byte[] bytes = new byte[buf.remaining()];
		buf.duplicate().get(bytes);
		return calculate(bytes, 0, bytes.length);
	}
}
