/*
 * Accumulates MD5 and SHA-256 over successive push calls and yields both at digest. Each handle
 * owns its two MessageDigest instances, which are not thread-safe, so a handle serves one reader
 * at a time.
 */
package com.renrilin.dataextraction;

import com.renrilin.crypto.MD5Value;
import com.renrilin.crypto.SHA256Value;
import com.renrilin.plan.PlanArchiveSpec;

import java.security.MessageDigest;

/**
 * Checksums a file's content as it is read, piece by piece (MD5 and SHA-256 of all bytes pushed).
 */
public final class DataChecksumHandle {

	private final MessageDigest md5 = DataChecksummer.digest("MD5");
	private final MessageDigest sha256 = DataChecksummer.digest("SHA-256");

	DataChecksumHandle() {
	}

	/**
	 * Only the first count bytes of the array are hashed, starting at index 0.
	 */
	public void push(byte[] bytes, int count) {
		md5.update(bytes, 0, count);
		sha256.update(bytes, 0, count);
	}

	/** The checksums of all bytes pushed. */
	public DataChecksumResult digest(PlanArchiveSpec planArchiveSpec) {
		// MessageDigest.digest resets both digests, so a second call covers only bytes pushed
		// after the first.
		return new DataChecksumResult(new MD5Value(md5.digest()), new SHA256Value(sha256.digest()));
	}
}
