/*
 * Copies a block's remaining bytes and deflates them, keeping the deflated form only when it is
 * strictly shorter. The chosen bytes are encrypted with the cipher pair the spec names, and both
 * forms are packaged with their checksums into a BlockDataTransformResult. A crypto or runtime
 * failure after compression is logged and turned into UNSUCCESSFUL.
 */
package com.renrilin.dataextraction;

import com.renrilin.crypto.CipherPair;
import com.renrilin.crypto.CryptoException;
import com.renrilin.crypto.MD5Value;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.plan.PlanArchiveSpec;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.zip.Deflater;

/**
 * Turns a block as read into the block that is sent and stored: compressed with deflate when that makes it smaller,
 * then encrypted with the plan's cipher (the spec's data key and cipher code). The source buffer is left as it was.
 */
public final class BlockDataTransformer {

	private static final Logger log = LoggerFactory.getLogger(BlockDataTransformer.class);

	private BlockDataTransformer() {
	}

	public static BlockDataTransformResult transform(ByteBuffer source, PlanArchiveSpec planArchiveSpec) {
		// A read-only view is read instead of source, so the caller's buffer position is not
		// advanced.
		ByteBuffer view = source.asReadOnlyBuffer();
		byte[] bytes = new byte[view.remaining()];
		view.get(bytes);

		byte[] compressed = deflate(bytes);
		// Example: a 4096-byte block that deflates to 1200 bytes gets DEFLATE and 1200 bytes are
		// encrypted; one whose deflated output is not shorter, or that deflate returned unchanged,
		// gets NONE and the raw bytes are encrypted.
		int compressionCode = compressed.length < bytes.length ? BlockDataTransformResult.COMPRESSION_DEFLATE
				: BlockDataTransformResult.COMPRESSION_NONE;
		byte[] toEncrypt = compressionCode == BlockDataTransformResult.COMPRESSION_DEFLATE ? compressed : bytes;
		try {
			CipherPair cipher = planArchiveSpec.getBackupCiphers().getCipherPair(planArchiveSpec.getCipherCode());
			byte[] encrypted = cipher.encrypt(toEncrypt);
			// The source checksum covers the uncompressed plain bytes, while the transformed
			// checksum covers the encrypted bytes that will be sent.
			DataChecksumResult sourceChecksum = DataChecksummer.sourceBlockChecksum(bytes, planArchiveSpec);
			MD5Value transformedChecksum = DataChecksummer.sourceBlockChecksum(encrypted, planArchiveSpec).getMd5();
			return new BlockDataTransformResult(ByteBuffer.wrap(bytes), sourceChecksum.getMd5(), bytes.length,
					ByteBuffer.wrap(encrypted), transformedChecksum, compressionCode);
		} catch (CryptoException | RuntimeException e) {
			log.warn("Unable to transform block of {} bytes with {}", bytes.length, planArchiveSpec, e);
			return BlockDataTransformResult.UNSUCCESSFUL;
		}
	}

	/**
	 * Returns the zlib stream when it fits in an output buffer of input size plus 64 bytes; if the
	 * stream is not finished by then, the input array itself is returned, which the caller's
	 * length test maps to NONE.
	 */
	private static byte[] deflate(byte[] bytes) {
		Deflater deflater = new Deflater();
		try {
			deflater.setInput(bytes);
			deflater.finish();
			byte[] out = new byte[bytes.length + 64];
			int n = 0;
			while (!deflater.finished() && n < out.length) {
				n += deflater.deflate(out, n, out.length - n);
			}
			return deflater.finished() ? Arrays.copyOf(out, n) : bytes;
		} finally {
			// end releases the deflater's native memory even when deflate throws.
			deflater.end();
		}
	}
}
