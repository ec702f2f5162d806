package com.jniwrapper;

import com.sun.jna.Pointer;

/**
 * Stand-in for JNIWrapper's UInt32: an unsigned 32-bit integer.
 */
public class UInt32 extends Parameter {

    private long value;

    public UInt32() {
    }

    public UInt32(long value) {
        this.value = value;
    }

    public long getValue() {
        return value;
    }

    @Override
    public int getLength() {
        return 4;
    }

    @Override
    protected void write(Pointer memory, long offset) {
        memory.setInt(offset, (int) value);
    }

    @Override
    protected void read(Pointer memory, long offset) {
        value = memory.getInt(offset) & 0xFFFFFFFFL;
    }

    @Override
    protected Object toArgument() {
        return (int) value;
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }
}
