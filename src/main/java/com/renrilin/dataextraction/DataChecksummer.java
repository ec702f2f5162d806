/*
 * Every checksum here runs through the byte-array overload, which hashes the whole array with
 * fresh MD5 and SHA-256 digests. The ByteBuffer overload copies the bytes first, and the directory
 * and special-file variants hash a prefixed UTF-8 path instead of content. The digest helper is
 * also where DataChecksumHandle gets its digests.
 */
package com.renrilin.dataextraction;

import com.renrilin.crypto.MD5Value;
import com.renrilin.crypto.SHA256Value;
import com.renrilin.plan.PlanArchiveSpec;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Checksums of the data the engine extracts: of a block (its remaining bytes, the buffer left as it was), of a whole
 * file as it is read ({@link DataChecksumHandle}), and of a directory or special file (which have no content: the
 * checksum is taken over the kind and the path).
 */
public final class DataChecksummer {

	private DataChecksummer() {
	}

	public static DataChecksumResult sourceBlockChecksum(ByteBuffer block, PlanArchiveSpec planArchiveSpec) {
		// Reading through a read-only view leaves the caller's buffer position untouched.
		ByteBuffer view = block.asReadOnlyBuffer();
		byte[] bytes = new byte[view.remaining()];
		view.get(bytes);
		return sourceBlockChecksum(bytes, planArchiveSpec);
	}

	public static DataChecksumResult sourceBlockChecksum(byte[] block, PlanArchiveSpec planArchiveSpec) {
		return new DataChecksumResult(new MD5Value(digest("MD5").digest(block)),
				new SHA256Value(digest("SHA-256").digest(block)));
	}

	public static DataChecksumResult sourceFileChecksumForDirectory(String path, PlanArchiveSpec planArchiveSpec) {
		// The dir: and special: prefixes keep a directory and a special file at the same path from
		// sharing a checksum; the value changes only when the path does.
		return sourceBlockChecksum(("dir:" + path).getBytes(StandardCharsets.UTF_8), planArchiveSpec);
	}

	public static DataChecksumResult sourceFileChecksumForSpecialFile(String path, PlanArchiveSpec planArchiveSpec) {
		return sourceBlockChecksum(("special:" + path).getBytes(StandardCharsets.UTF_8), planArchiveSpec);
	}

	public static DataChecksumHandle newDataChecksumHandle() {
		return new DataChecksumHandle();
	}

	static MessageDigest digest(String algorithm) {
		try {
			return MessageDigest.getInstance(algorithm);
		} catch (NoSuchAlgorithmException e) {
			// MD5 and SHA-256 must be present on every Java platform, so this is reached only on a
			// broken runtime and is reported unchecked.
			throw new IllegalStateException(algorithm, e);
		}
	}
}
