/*
 * Wraps a byte array so that equals and hashCode go by content, and adds helpers for joining,
 * slicing, comparing, checksums and hex text. startsWith and toString pass the wrapped array to
 * the static forms. Because the array is shared rather than copied, changing it after the object
 * is used as a key changes its hash code, and lookups then miss it.
 */
package com.renrilin.utils;

import com.renrilin.crypto.MD5Value;

import java.io.Serializable;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

/**
 * A byte[] with value equality, so it can be a map or index key, and static helpers for byte
 * arrays.
 */
public class ByteArray implements Serializable {

	private static final long serialVersionUID = 3186592853213212498L;

	private static final char[] HEX = "0123456789abcdef".toCharArray();

	private final byte[] bytes;

	/**
	 * Wraps the array without copying it.
	 */
	public ByteArray(byte[] bytes) {
		this.bytes = bytes;
	}

	/**
	 * The arrays joined one after the other.
	 */
	public ByteArray(byte[]... arrays) {
		// The first pass sums the lengths so the result is allocated once; the second copies each
		// array at its offset.
		int len = 0;
		for (byte[] a : arrays) {
			len += a.length;
		}
		bytes = new byte[len];
		int pos = 0;
		for (byte[] a : arrays) {
			System.arraycopy(a, 0, bytes, pos, a.length);
			pos += a.length;
		}
	}

	/**
	 * The bytes of the arrays joined one after the other.
	 */
	public ByteArray(ByteArray... arrays) {
		// Passes the wrapped arrays straight to the joining constructor, so even a single
		// ByteArray yields a new copy of its bytes.
		this(toArrays(arrays));
	}

	private static byte[][] toArrays(ByteArray[] arrays) {
		byte[][] result = new byte[arrays.length][];
		for (int i = 0; i < arrays.length; i++) {
			result[i] = arrays[i].bytes;
		}
		return result;
	}

	public static ByteArray wrap(byte[] bytes) {
		return new ByteArray(bytes);
	}

	public byte[] array() {
		return bytes;
	}

	public int length() {
		return bytes.length;
	}

	/**
	 * @return the MD5 of the bytes, which identifies them without showing them
	 */
	public MD5Value getChecksum() {
		try {
			// Every Java platform must provide MD5, so the exception below is not expected.
			return new MD5Value(MessageDigest.getInstance("MD5").digest(bytes));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * A copy of length bytes from offset.
	 */
	public byte[] subArray(int offset, int length) {
		// Throws when offset lies past the end. A range running past the end is padded with zeros,
		// so 4 bytes with subArray(2, 4) give bytes 2 and 3 followed by two zeros.
		return Arrays.copyOfRange(bytes, offset, offset + length);
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof ByteArray && Arrays.equals(bytes, ((ByteArray) o).bytes);
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(bytes);
	}

	@Override
	public String toString() {
		return asHex(bytes);
	}

	/** Two null arrays are equal. */
	public static boolean equals(byte[] a, byte[] b) {
		// Compares contents, unlike == on the two arrays.
		return Arrays.equals(a, b);
	}

	public boolean startsWith(ByteArray prefix) {
		return startsWith(bytes, prefix.bytes);
	}

	public static boolean startsWith(byte[] bytes, byte[] prefix) {
		// A prefix longer than the array cannot match, and an empty prefix always does.
		if (bytes.length < prefix.length) {
			return false;
		}
		for (int i = 0; i < prefix.length; i++) {
			if (bytes[i] != prefix[i]) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Compares byte by byte as unsigned values; a shorter array that is the start of the other
	 * comes first.
	 */
	public static int compare(byte[] a, byte[] b) {
		int len = Math.min(a.length, b.length);
		for (int i = 0; i < len; i++) {
			// Masking with 0xff compares bytes as unsigned: 0x80 against 0x7f gives 1, where
			// signed bytes would give a negative result.
			int diff = (a[i] & 0xff) - (b[i] & 0xff);
			if (diff != 0) {
				return diff;
			}
		}
		// When one array is the start of the other, the length decides: {1} against {1, 2} gives
		// -1.
		return a.length - b.length;
	}

	/**
	 * The bytes as lower case hexadecimal, two digits a byte; "null" for null.
	 */
	public static String asHex(byte[] bytes) {
		if (bytes == null) {
			return "null";
		}
		char[] chars = new char[bytes.length * 2];
		for (int i = 0; i < bytes.length; i++) {
			// The high nibble is masked after the shift to drop the sign extension: byte 0xa7
			// gives 'a' and then '7'.
			chars[i * 2] = HEX[(bytes[i] >> 4) & 0xf];
			chars[i * 2 + 1] = HEX[bytes[i] & 0xf];
		}
		return new String(chars);
	}

	/**
	 * The bytes of a hexadecimal string (either letter case), two digits a byte.
	 * 
	 * @throws IllegalArgumentException for an odd length or a character that is no hex digit
	 */
	public static byte[] fromHex(String hex) {
		if (hex.length() % 2 != 0) {
			throw new IllegalArgumentException("Odd number of hex digits: " + hex);
		}
		byte[] bytes = new byte[hex.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			// Character.digit returns -1 for a character that is no hex digit, which the check
			// just below catches.
			int hi = Character.digit(hex.charAt(i * 2), 16);
			int lo = Character.digit(hex.charAt(i * 2 + 1), 16);
			if (hi < 0 || lo < 0) {
				throw new IllegalArgumentException("Not a hex string: " + hex);
			}
			// The cast wraps values above 127: the digits "ff" give the byte -1.
			bytes[i] = (byte) ((hi << 4) | lo);
		}
		return bytes;
	}
}
