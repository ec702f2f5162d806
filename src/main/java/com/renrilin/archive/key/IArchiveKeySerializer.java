/*
 * A single-method interface, so a lambda can implement it.
 */
package com.renrilin.archive.key;

/**
 * Reads an archive key from its text form (a custom key as the user typed or imported it).
 */
public interface IArchiveKeySerializer {

	IArchiveKey deserialize(String serializedKey);
}
