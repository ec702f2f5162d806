/*
 * Pairs a backed-up file with one of its versions; SecureFileVersion implements it.
 */
package com.renrilin.backup.manifest;

/**
 * One version of a backed-up file: the file and the version.
 */
public interface IFileVersion {

    IBackupFile getBackupFile();

    Version getVersion();
}
