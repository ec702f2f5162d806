package com.jniwrapper;

import com.sun.jna.Memory;
import com.sun.jna.Native;

/**
 * Stand-in for JNIWrapper's Pointer: passes its referent by reference; the referent is written to native memory
 * before the call and read back after it.
 */
public class Pointer extends Parameter {

    private final Parameter referent;

    public Pointer(Parameter referent) {
        this.referent = referent;
    }

    @Override
    public int getLength() {
        return Native.POINTER_SIZE;
    }

    @Override
    protected void write(com.sun.jna.Pointer memory, long offset) {
        throw new UnsupportedOperationException("A pointer to Java memory cannot be stored in native memory");
    }

    @Override
    protected void read(com.sun.jna.Pointer memory, long offset) {
        throw new UnsupportedOperationException("A pointer to Java memory cannot be read from native memory");
    }

    @Override
    protected Object toArgument() {
        Memory memory = new Memory(Math.max(1, referent.getLength()));
        referent.write(memory, 0);
        return memory;
    }

    @Override
    protected void afterCall(Object argument) {
        referent.read((Memory) argument, 0);
    }

    /**
     * A void pointer value (void*), as a member of a structure or union.
     */
    public static class Void extends Parameter {

        private long address;

        public long getValue() {
            return address;
        }

        @Override
        public int getLength() {
            return Native.POINTER_SIZE;
        }

        @Override
        protected void write(com.sun.jna.Pointer memory, long offset) {
            memory.setPointer(offset, new com.sun.jna.Pointer(address));
        }

        @Override
        protected void read(com.sun.jna.Pointer memory, long offset) {
            address = com.sun.jna.Pointer.nativeValue(memory.getPointer(offset));
        }

        @Override
        protected Object toArgument() {
            return new com.sun.jna.Pointer(address);
        }

        @Override
        public String toString() {
            return "0x" + Long.toHexString(address);
        }
    }
}
