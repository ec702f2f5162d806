package com.jniwrapper;

import com.sun.jna.Pointer;

/**
 * Stand-in for JNIWrapper's Int32: a signed 32-bit integer.
 */
public class Int32 extends Parameter {

    private int value;

    public Int32() {
    }

    public Int32(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    public void setValue(int value) {
        this.value = value;
    }

    @Override
    public int getLength() {
        return 4;
    }

    @Override
    protected void write(Pointer memory, long offset) {
        memory.setInt(offset, value);
    }

    @Override
    protected void read(Pointer memory, long offset) {
        value = memory.getInt(offset);
    }

    @Override
    protected Object toArgument() {
        return value;
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }
}
