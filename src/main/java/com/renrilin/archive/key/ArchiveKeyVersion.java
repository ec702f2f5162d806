/*
 * A single constant, for which ArchiveKeyAbstractFactory registers a factory set.
 */
package com.renrilin.archive.key;

/**
 * The versions of archive keys: V1 is the raw key itself.
 */
public enum ArchiveKeyVersion {
	V1
}
