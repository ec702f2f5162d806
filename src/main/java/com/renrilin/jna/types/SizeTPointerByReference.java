/*
 * Allocates Native.SIZE_T_SIZE bytes for the by-reference cell and chooses 64-bit or 32-bit reads
 * and writes by that size, so one class serves both platform widths.
 */
package com.renrilin.jna.types;

import com.sun.jna.IntegerType;
import com.sun.jna.Native;
import com.sun.jna.ptr.ByReference;

/**
 * A native size_t passed by reference (size_t*), and the size_t type itself for passing by value.
 */
public class SizeTPointerByReference extends ByReference {

    public SizeTPointerByReference() {
        this(0);
    }

    public SizeTPointerByReference(long value) {
        super(Native.SIZE_T_SIZE);
        setValue(value);
    }

    public void setValue(long value) {
        if (Native.SIZE_T_SIZE == 8) {
            getPointer().setLong(0, value);
        } else {
            // On 32-bit platforms only the low 32 bits are stored; for example, 0x100000005 is
            // stored as 5.
            getPointer().setInt(0, (int) value);
        }
    }

    public size_t getValue() {
        // On 32 bits the int is masked to an unsigned value, so -1 reads as 4294967295.
        return new size_t(Native.SIZE_T_SIZE == 8 ? getPointer().getLong(0) : getPointer().getInt(0) & 0xFFFFFFFFL);
    }

    /**
     * The unsigned native size_t.
     */
    public static class size_t extends IntegerType {

        public size_t() {
            this(0);
        }

        public size_t(long value) {
            // true marks the type as unsigned to JNA.
            super(Native.SIZE_T_SIZE, value, true);
        }
    }
}
