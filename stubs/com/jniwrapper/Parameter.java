package com.jniwrapper;

import com.sun.jna.Pointer;

/**
 * Stand-in for JNIWrapper's Parameter (TeamDev; not on Maven Central), over JNA: a native value of a fixed size that
 * can be written to and read from native memory, or passed to a native function.
 */
public abstract class Parameter {

    /** The size of the value in native memory, in bytes. */
    public abstract int getLength();

    /** The alignment of the value in a structure, in bytes. */
    protected int getAlignment() {
        return Math.min(getLength(), com.sun.jna.Native.POINTER_SIZE);
    }

    protected abstract void write(Pointer memory, long offset);

    protected abstract void read(Pointer memory, long offset);

    /** The value as an argument of a JNA function call. */
    protected Object toArgument() {
        com.sun.jna.Memory memory = new com.sun.jna.Memory(getLength());
        write(memory, 0);
        return memory;
    }

    /** Takes the value back after a call that may have changed it. */
    protected void afterCall(Object argument) {
    }
}
