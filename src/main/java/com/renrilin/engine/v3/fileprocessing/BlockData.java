/*
 * An immutable block value built through Builder. Extraction fills the source fields.
 * FileProcessor's delegate then uses toBuilder() to add the transformed bytes, length, checksum,
 * compression code and the plan's cipher code before the block goes to the send tasks. A block
 * that is deduplicated or already transformed is passed on as it is.
 */
package com.renrilin.engine.v3.fileprocessing;

import com.renrilin.backup.BackupCiphers.CipherCode;
import com.renrilin.crypto.MD5Value;

import java.nio.ByteBuffer;

/**
 * One block of a file as extracted (source bytes, checksum, length) and, once transformed, as it is sent (the
 * compressed and encrypted bytes, their length and checksum, the cipher and compression codes); whether it is the
 * file's metadata block, and whether the destination already has it (deduplicated, so only its checksum is sent).
 */
public class BlockData {

	/**
	 * The constructor stores the buffers by reference, so the buffer's position and limit are
	 * shared with whoever built the block.
	 */
	private final ByteBuffer sourceBlock;
	private final MD5Value sourceChecksum;
	private final long sourceLength;
	/**
	 * Stays null until the block is transformed. FileProcessor transforms only when this is null
	 * and the block is not deduplicated.
	 */
	private final ByteBuffer transformedBlock;
	private final long transformedLength;
	private final MD5Value transformedChecksum;
	private final boolean metadata;
	/**
	 * When true, FileProcessor sends the block without transforming it.
	 */
	private final boolean deduplicated;
	private final CipherCode cipherCode;
	/**
	 * Stays 0 if it is never set.
	 */
	private final int compressionCode;

	private BlockData(Builder b) {
		this.sourceBlock = b.sourceBlock;
		this.sourceChecksum = b.sourceChecksum;
		this.sourceLength = b.sourceLength;
		this.transformedBlock = b.transformedBlock;
		this.transformedLength = b.transformedLength;
		this.transformedChecksum = b.transformedChecksum;
		this.metadata = b.metadata;
		this.deduplicated = b.deduplicated;
		this.cipherCode = b.cipherCode;
		this.compressionCode = b.compressionCode;
	}

	public ByteBuffer getSourceBlock() {
		return sourceBlock;
	}

	public MD5Value getSourceChecksum() {
		return sourceChecksum;
	}

	public long getSourceLength() {
		return sourceLength;
	}

	public ByteBuffer getTransformedBlock() {
		return transformedBlock;
	}

	public long getTransformedLength() {
		return transformedLength;
	}

	public MD5Value getTransformedChecksum() {
		return transformedChecksum;
	}

	public boolean isMetadata() {
		return metadata;
	}

	public boolean isDeduplicated() {
		return deduplicated;
	}

	public CipherCode getCipherCode() {
		return cipherCode;
	}

	public int getCompressionCode() {
		return compressionCode;
	}

	/** A builder holding this block's values, to add the transformed block to. */
	public Builder toBuilder() {
		Builder b = new Builder();
		b.sourceBlock = sourceBlock;
		b.sourceChecksum = sourceChecksum;
		b.sourceLength = sourceLength;
		b.transformedBlock = transformedBlock;
		b.transformedLength = transformedLength;
		b.transformedChecksum = transformedChecksum;
		b.metadata = metadata;
		b.deduplicated = deduplicated;
		b.cipherCode = cipherCode;
		b.compressionCode = compressionCode;
		return b;
	}

	@Override
	public String toString() {
		// Leaves out the buffers, the cipher and compression codes and the transformed checksum.
		return "BlockData[sourceChecksum=" + sourceChecksum + ", sourceLength=" + sourceLength + ", transformedLength="
				+ transformedLength + ", metadata=" + metadata + ", deduplicated=" + deduplicated + "]";
	}

	/**
	 * Unset fields stay null, 0 or false.
	 */
	public static class Builder {
		private ByteBuffer sourceBlock;
		private MD5Value sourceChecksum;
		private long sourceLength;
		private ByteBuffer transformedBlock;
		private long transformedLength;
		private MD5Value transformedChecksum;
		private boolean metadata;
		private boolean deduplicated;
		private CipherCode cipherCode;
		private int compressionCode;

		public Builder sourceBlock(ByteBuffer sourceBlock) {
			this.sourceBlock = sourceBlock;
			return this;
		}

		public Builder sourceChecksum(MD5Value sourceChecksum) {
			this.sourceChecksum = sourceChecksum;
			return this;
		}

		public Builder sourceLength(long sourceLength) {
			this.sourceLength = sourceLength;
			return this;
		}

		public Builder transformedBlock(ByteBuffer transformedBlock) {
			this.transformedBlock = transformedBlock;
			return this;
		}

		public Builder transformedLength(long transformedLength) {
			this.transformedLength = transformedLength;
			return this;
		}

		public Builder transformedChecksum(MD5Value transformedChecksum) {
			this.transformedChecksum = transformedChecksum;
			return this;
		}

		/**
		 * Sets the metadata flag; the name matches the getter, not the field.
		 */
		public Builder isMetadata(boolean metadata) {
			this.metadata = metadata;
			return this;
		}

		public Builder isDeduplicated(boolean deduplicated) {
			this.deduplicated = deduplicated;
			return this;
		}

		public Builder cipherCode(CipherCode cipherCode) {
			this.cipherCode = cipherCode;
			return this;
		}

		public Builder compressionCode(int compressionCode) {
			this.compressionCode = compressionCode;
			return this;
		}

		public BlockData build() {
			return new BlockData(this);
		}
	}
}
