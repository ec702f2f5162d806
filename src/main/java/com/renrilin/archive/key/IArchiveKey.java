/*
 * An implementation supplies only getRawKey, and the checksum is derived from it.
 */
package com.renrilin.archive.key;

import com.renrilin.hash.IDigestValue;
import com.renrilin.hash.MD5Digest;

/**
 * The key of an archive: the raw bytes its ciphers are made from.
 */
public interface IArchiveKey {

	byte[] getRawKey();

	/**
	 * @return the key's checksum (MD5 of the raw key), as the archive's properties keep the data key checksum
	 */
	default IDigestValue getHash() {
		// Computed afresh on every call; nothing is cached.
		return MD5Digest.generateChecksum(getRawKey());
	}
}
