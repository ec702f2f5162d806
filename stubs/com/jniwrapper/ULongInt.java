package com.jniwrapper;

import com.sun.jna.Native;
import com.sun.jna.NativeLong;
import com.sun.jna.Pointer;

/**
 * Stand-in for JNIWrapper's ULongInt: an unsigned pointer-sized integer (ULONG_PTR).
 */
public class ULongInt extends Parameter {

    private long value;

    public long getValue() {
        return value;
    }

    @Override
    public int getLength() {
        return Native.POINTER_SIZE;
    }

    @Override
    protected void write(Pointer memory, long offset) {
        if (getLength() == 8) {
            memory.setLong(offset, value);
        } else {
            memory.setInt(offset, (int) value);
        }
    }

    @Override
    protected void read(Pointer memory, long offset) {
        value = getLength() == 8 ? memory.getLong(offset) : memory.getInt(offset) & 0xFFFFFFFFL;
    }

    @Override
    protected Object toArgument() {
        return new NativeLong(value);
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }
}
