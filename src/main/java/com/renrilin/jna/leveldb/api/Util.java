/*
 * Static helpers used around every LevelDB C call: booleans pass in and out as 0 or 1 bytes, and
 * errors come back through errptr.
 */
package com.renrilin.jna.leveldb.api;

import com.renrilin.jna.leveldb.LevelDBJNA;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.PointerByReference;

import java.io.IOException;

/**
 * Conversions between Java and the LevelDB C API: its unsigned char booleans and its error strings.
 */
public final class Util {

    private Util() {
    }

    public static byte toByte(boolean value) {
        return (byte) (value ? 1 : 0);
    }

    public static boolean fromByte(byte value) {
        // Any nonzero byte reads as true, for example 1 or -1.
        return value != 0;
    }

    /**
     * Throws the error LevelDB left in errptr, if any, and frees it: CorruptionException for a corruption status,
     * IOException for any other.
     */
    public static void checkError(PointerByReference errptr) throws IOException {
        Pointer err = errptr.getValue();
        if (err == null) {
            return;
        }
        // Copied into a Java string before the native memory is freed; the read stops at the first
        // zero byte.
        String message = err.getString(0);
        LevelDBJNA.leveldb_free(err);
        // Cleared so the cell, which may go back to ByReferencePool, never holds a freed pointer.
        errptr.setValue(null);
        // LevelDB's status text starts with its kind, so a message like Corruption: bad block
        // becomes a CorruptionException.
        if (message.startsWith("Corruption")) {
            throw new CorruptionException(message);
        }
        throw new IOException(message);
    }
}
