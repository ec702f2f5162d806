package com.jniwrapper;

import com.sun.jna.Pointer;

/**
 * Stand-in for JNIWrapper's PrimitiveArray: a buffer of bytes in native memory.
 */
public class PrimitiveArray extends Parameter {

    private final byte[] bytes;

    public PrimitiveArray(byte[] bytes) {
        this.bytes = bytes;
    }

    public byte[] getBytes() {
        return bytes;
    }

    @Override
    public int getLength() {
        return bytes.length;
    }

    @Override
    protected int getAlignment() {
        return 1;
    }

    @Override
    protected void write(Pointer memory, long offset) {
        memory.write(offset, bytes, 0, bytes.length);
    }

    @Override
    protected void read(Pointer memory, long offset) {
        memory.read(offset, bytes, 0, bytes.length);
    }
}
