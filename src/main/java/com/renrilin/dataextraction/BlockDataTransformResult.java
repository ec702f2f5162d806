/*
 * Holds one block's before-and-after state as BlockDataTransformer produces it: the raw bytes with
 * their checksum and length, and the encrypted form with its own checksum plus the compression
 * code that tells how to undo it. Success is judged solely by whether the transformed buffer is
 * present. The shared UNSUCCESSFUL instance therefore carries nulls and zeros in every field.
 */
package com.renrilin.dataextraction;

import com.renrilin.crypto.MD5Value;

import java.nio.ByteBuffer;

/**
 * A block as read (its bytes, checksum and length) and as it is sent and stored (compressed when that makes it
 * smaller, then encrypted), or the failure to transform it.
 */
public final class BlockDataTransformResult {

	/** The code of a block stored without compression. */
	public static final int COMPRESSION_NONE = 0;
	/** The code of a block compressed with deflate (zlib) before it was encrypted. */
	public static final int COMPRESSION_DEFLATE = 1;

	/**
	 * Shared failure value; every field is null or zero, so isSuccessful is false for it.
	 */
	public static final BlockDataTransformResult UNSUCCESSFUL = new BlockDataTransformResult(null, null, 0, null, null, 0);

	private final ByteBuffer sourceBlockData;
	private final MD5Value sourceChecksum;
	private final int sourceLength;
	private final ByteBuffer transformedBlockData;
	private final MD5Value transformedBlockDataChecksum;
	private final int compressionCode;

	BlockDataTransformResult(ByteBuffer sourceBlockData, MD5Value sourceChecksum, int sourceLength,
			ByteBuffer transformedBlockData, MD5Value transformedBlockDataChecksum, int compressionCode) {
		this.sourceBlockData = sourceBlockData;
		this.sourceChecksum = sourceChecksum;
		this.sourceLength = sourceLength;
		this.transformedBlockData = transformedBlockData;
		this.transformedBlockDataChecksum = transformedBlockDataChecksum;
		this.compressionCode = compressionCode;
	}

	public boolean isSuccessful() {
		return transformedBlockData != null;
	}

	public ByteBuffer getSourceBlockData() {
		return sourceBlockData;
	}

	public MD5Value getSourceChecksum() {
		return sourceChecksum;
	}

	public int getSourceLength() {
		return sourceLength;
	}

	public ByteBuffer getTransformedBlockData() {
		return transformedBlockData;
	}

	/**
	 * Reads remaining() without moving the buffer; for a successful result this is the encrypted
	 * size. On UNSUCCESSFUL the buffer is null, so check isSuccessful first.
	 */
	public int getTransformedBlockDataLength() {
		return transformedBlockData.remaining();
	}

	public MD5Value getTransformedBlockDataChecksum() {
		return transformedBlockDataChecksum;
	}

	public int getCompressionCode() {
		return compressionCode;
	}
}
