/*
 * Names which of the two archive engines an entity uses.
 */
package com.renrilin.backup.identity;

/**
 * The archive format an entity reads and writes: the V1 manifest engine or the V3 engine.
 */
public enum ArchiveType {
    ARCHIVE_V1,
    ARCHIVE_V3
}
