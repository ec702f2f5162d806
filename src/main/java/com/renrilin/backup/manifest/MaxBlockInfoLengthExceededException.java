/*
 * A checked exception thrown by the reading constructor of VersionData. VersionHistory catches it
 * and rethrows it as a CompressionIOException.
 */
package com.renrilin.backup.manifest;

/**
 * Thrown when a serialized VersionData declares more block info than its buffer holds.
 */
public class MaxBlockInfoLengthExceededException extends Exception {

    private static final long serialVersionUID = 1L;

    public MaxBlockInfoLengthExceededException(String message) {
        super(message);
    }
}
