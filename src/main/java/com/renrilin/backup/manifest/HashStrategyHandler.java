/*
 * Static helpers compute the checksums stored for source data. The block checksum is the MD5 of
 * the given slice, and the file checksum wraps an MD5 the caller already computed over the whole
 * file.
 */
package com.renrilin.backup.manifest;

import com.renrilin.backup.BackupCiphers;
import com.renrilin.backup.BackupId;
import com.renrilin.crypto.CryptoException;
import com.renrilin.crypto.MD5Value;
import com.renrilin.hash.MD5Digest;

/**
 * The checksums a backup records for source data: of each block (what the block lookup matches on) and of the whole
 * file. The V1 strategy is the plain MD5 of the bytes, whatever the archive's ciphers and backup id.
 */
public final class HashStrategyHandler {

	private HashStrategyHandler() {
	}

	/** The checksum of len bytes of buffer from offset, computed with the given (reused) digest. */
	public static MD5Value getSourceBlockChecksum(MD5Digest md5, byte[] buffer, int offset, int len,
			BackupCiphers ciphers, BackupId backupId) throws CryptoException {
		// The digest is reused across blocks, so it is reset first; without this the previous
		// block's bytes would be folded into this checksum.
		md5.reset();
		md5.update(buffer, offset, len);
		return md5.digest();
	}

	/** The checksum of a file, from the MD5 of its bytes. */
	public static MD5Value getSourceFileChecksum(byte[] fileMd5, BackupCiphers ciphers, BackupId backupId)
			throws CryptoException {
		// No hashing happens here: the finished MD5 bytes are only wrapped.
		return new MD5Value(fileMd5);
	}
}
