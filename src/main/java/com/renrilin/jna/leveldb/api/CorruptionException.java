/*
 * Thrown by Util.checkError when a LevelDB error message starts with Corruption, so callers can
 * tell damaged files apart from other I/O failures.
 */
package com.renrilin.jna.leveldb.api;

import java.io.IOException;

/**
 * LevelDB reported corruption ("Corruption: ..." status) of the database's files.
 */
public class CorruptionException extends IOException {

    private static final long serialVersionUID = 1L;

    public CorruptionException(String message) {
        super(message);
    }
}
