/*
 * Derives a stable positive long from the data ingest service address by hashing it; the class has
 * no state and cannot be instantiated.
 */
package com.renrilin.engine.v3.forensics;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * The destination guid the forensics session names the data ingest service by: made from the service's address, so
 * it stays the same while the address does and changes with it.
 */
public final class ForensicsDestinationGuidGenerator {

	private ForensicsDestinationGuidGenerator() {
	}

	/** A positive id: the first 8 bytes of the MD5 of the address (an empty address for none). */
	public static long generateId(String disURL) {
		try {
			byte[] md5 = MessageDigest.getInstance("MD5")
					.digest((disURL == null ? "" : disURL).getBytes(StandardCharsets.UTF_8));
			// The digest's first 8 bytes are read big-endian as a long and the sign bit is
			// cleared, so the id is never negative; a null address hashes like an empty one.
			return ByteBuffer.wrap(md5).getLong() & Long.MAX_VALUE;
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
