/*
 * Holds the three JNA callbacks leveldb needs for a custom comparator: a destructor, a compare
 * function and a name function. They are either supplied directly or built from a Java
 * DBComparator, and the built callbacks pass compare and name on to it.
 */
package com.renrilin.jna.leveldb.api;

import com.renrilin.jna.leveldb.LevelDBJNA;
import com.renrilin.jna.types.SizeTPointerByReference;
import com.sun.jna.Pointer;

public class NativeDBComparator {
    /**
     * Each callback object must stay reachable while native code may call it; these final fields
     * hold them for the life of this object.
     */
    private final LevelDBJNA.leveldb_comparator_destructor_fn destructor;

    private final LevelDBJNA.leveldb_comparator_compare_fn compare;

    private final LevelDBJNA.leveldb_comparator_name_fn name;

    public NativeDBComparator(LevelDBJNA.leveldb_comparator_destructor_fn destructor, LevelDBJNA.leveldb_comparator_compare_fn compare, LevelDBJNA.leveldb_comparator_name_fn name) {
        this.destructor = destructor;
        this.compare = compare;
        this.name = name;
    }

    public NativeDBComparator(DBComparator comparator) {
        // The state pointer is ignored, so the destructor has nothing to release.
        this.destructor = new LevelDBJNA.leveldb_comparator_destructor_fn() {
            @Override
            public void callback(Pointer state) {}
        };
        this.compare = new LevelDBJNA.leveldb_comparator_compare_fn() {
            @Override
            public int callback(Pointer state, Pointer a, SizeTPointerByReference.size_t alen, Pointer b, SizeTPointerByReference.size_t blen) {
                // Native keys arrive as a pointer plus a length, so both are copied into arrays of
                // exactly those lengths before delegating; e.g. lengths 3 and 4 give 3-byte and
                // 4-byte arrays.
                byte[] aBytes = a.getByteArray(0, alen.intValue());
                byte[] bBytes = b.getByteArray(0, blen.intValue());
                return comparator.compare(aBytes, bBytes);
            }
        };
        this.name = new LevelDBJNA.leveldb_comparator_name_fn() {
            @Override
            public String callback(Pointer state) {
                return comparator.name();
            }
        };
    }

    public LevelDBJNA.leveldb_comparator_destructor_fn getDestructor() {
        return destructor;
    }

    public LevelDBJNA.leveldb_comparator_compare_fn getCompare() {
        return compare;
    }

    public LevelDBJNA.leveldb_comparator_name_fn getName() {
        return name;
    }
}
