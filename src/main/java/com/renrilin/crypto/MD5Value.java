package com.renrilin.crypto;

import com.renrilin.hash.IDigestValue;
import com.renrilin.utils.ByteArray;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * A 16 byte MD5 checksum, compared by value. In fixed-size records a missing checksum is written as {@link #NULL}, 16
 * zero bytes.
 */
public class MD5Value implements IDigestValue, Comparable<MD5Value> {

    private static final long serialVersionUID = 1L;

    private static final int LENGTH = 16;

    /**
     * The bytes that stand for no checksum in a record.
     */
    public static final byte[] NULL = new byte[LENGTH];

    private final byte[] bytes;

    public MD5Value(byte[] bytes) {
        this.bytes = bytes;
    }

    /**
     * @return null for null bytes, else an MD5Value over them
     */
    public static MD5Value newMD5Value(byte[] bytes) {
        return bytes == null ? null : new MD5Value(bytes);
    }

    /**
     * Reads the next 16 bytes of the buffer.
     */
    public static byte[] getMD5Bytes(ByteBuffer buf) {
        byte[] md5 = new byte[LENGTH];
        buf.get(md5);
        return md5;
    }

    /**
     * Reads the next 16 bytes of the buffer; with nullIfNull, bytes equal to {@link #NULL} give null.
     */
    public static byte[] getMD5Bytes(ByteBuffer buf, boolean nullIfNull) {
        byte[] md5 = getMD5Bytes(buf);
        return nullIfNull && Arrays.equals(md5, NULL) ? null : md5;
    }

    /**
     * @return the bytes to write for the value: {@link #NULL} for null
     */
    public static byte[] toNullBytes(MD5Value value) {
        return value == null ? NULL : value.bytes;
    }

    /**
     * @return true for null and for a value of {@link #NULL} bytes
     */
    public static boolean isNull(MD5Value value) {
        return value == null || Arrays.equals(value.bytes, NULL);
    }

    /**
     * @return true for null and for an id (e.g. a FileId) of {@link #NULL} bytes
     */
    public static boolean isNull(com.renrilin.utils.ByteArray value) {
        return value == null || Arrays.equals(value.array(), NULL);
    }

    public byte[] array() {
        return bytes;
    }

    /**
     * @return the checksum's bytes (as {@link #array()})
     */
    public byte[] getArray() {
        return bytes;
    }

    @Override
    public byte[] getBytes() {
        return bytes;
    }

    public String asHex() {
        return ByteArray.asHex(bytes);
    }

    /**
     * Orders by the bytes, unsigned; null comes first.
     */
    @Override
    public int compareTo(MD5Value other) {
        return other == null ? 1 : ByteArray.compare(bytes, other.bytes);
    }

    /**
     * Equal to an MD5Value with the same bytes.
     */
    @Override
    public boolean equals(Object o) {
        return o instanceof MD5Value && Arrays.equals(bytes, ((MD5Value) o).bytes);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(bytes);
    }

    @Override
    public String toString() {
        return asHex();
    }
}
