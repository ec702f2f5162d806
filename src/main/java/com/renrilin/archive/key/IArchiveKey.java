package com.renrilin.archive.key;

/**
 * The key of an archive: the raw bytes its ciphers are made from.
 */
public interface IArchiveKey {

	byte[] getRawKey();
}
