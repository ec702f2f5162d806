/*
 * Pairs an MD5 and a SHA-256 value; the shared UNSUCCESSFUL instance holds null for both.
 */
package com.renrilin.dataextraction;

import com.renrilin.crypto.MD5Value;
import com.renrilin.crypto.SHA256Value;

/**
 * The checksums taken over a block or a file (MD5 and SHA-256), or the failure to take them.
 */
public final class DataChecksumResult {

	public static final DataChecksumResult UNSUCCESSFUL = new DataChecksumResult(null, null);

	private final MD5Value md5;
	private final SHA256Value sha256;

	DataChecksumResult(MD5Value md5, SHA256Value sha256) {
		this.md5 = md5;
		this.sha256 = sha256;
	}

	public boolean isSuccessful() {
		// Success is judged by the MD5 alone, so a result with an MD5 and a null SHA-256 still
		// counts as successful.
		return md5 != null;
	}

	public MD5Value getMd5() {
		return md5;
	}

	public SHA256Value getSha256() {
		return sha256;
	}
}
