/*
 * Read-only view made of four getters with no defaults, so an implementing version supplies every
 * value.
 */
package com.renrilin.archive;

/**
 * The parts of a version of a file in an archive that retention looks at: when the version was made, whether it
 * marks the file deleted, whether the file is a directory, and its length.
 */
public interface IBasicVersion {

    long getVersionTimestamp();

    boolean isDeleted();

    boolean isDirectory();

    long getSourceLength();
}
