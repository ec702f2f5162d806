/*
 * Immutable description of one sent block, built through the nested Builder, whose setters each
 * store one field. Source values describe the block before compression and encryption, transport
 * values after. Unset fields keep Java defaults and build checks nothing; the object is serialized
 * with its block inside a file data item.
 */
package com.renrilin.engine.v3.messages;

import com.renrilin.backup.BackupCiphers.CipherCode;
import com.renrilin.crypto.MD5Value;

/**
 * What the destination must know of a block it is sent: cipher and compression, whether it is a file's metadata
 * block or a block it already holds (deduplicated: no data sent), and its checksum and length before (source) and
 * after (transport) it was compressed and encrypted.
 */
public class TransportBlockMetadata implements java.io.Serializable {

	private static final long serialVersionUID = 1L;

	private final CipherCode cipherCode;
	/**
	 * 0 when the builder never set it.
	 */
	private final int compressionCode;
	private final boolean metadata;
	private final boolean deduplicated;
	private final MD5Value sourceChecksum;
	private final long sourceLength;
	private final MD5Value transportChecksum;
	private final long transportLength;

	/**
	 * Copies every builder field, so changing the builder later leaves this instance unchanged.
	 */
	private TransportBlockMetadata(Builder b) {
		this.cipherCode = b.cipherCode;
		this.compressionCode = b.compressionCode;
		this.metadata = b.metadata;
		this.deduplicated = b.deduplicated;
		this.sourceChecksum = b.sourceChecksum;
		this.sourceLength = b.sourceLength;
		this.transportChecksum = b.transportChecksum;
		this.transportLength = b.transportLength;
	}

	public CipherCode getCipherCode() {
		return cipherCode;
	}

	public int getCompressionCode() {
		return compressionCode;
	}

	public boolean isMetadata() {
		return metadata;
	}

	public boolean isDeduplicated() {
		return deduplicated;
	}

	public MD5Value getSourceChecksum() {
		return sourceChecksum;
	}

	public long getSourceLength() {
		return sourceLength;
	}

	public MD5Value getTransportChecksum() {
		return transportChecksum;
	}

	public long getTransportLength() {
		return transportLength;
	}

	@Override
	public String toString() {
		// Source and transport values print as checksum/length pairs, and the two flags appear
		// only when set.
		return "TransportBlockMetadata[source=" + sourceChecksum + "/" + sourceLength + ", transport=" + transportChecksum
				+ "/" + transportLength + (metadata ? ", metadata" : "") + (deduplicated ? ", dedup" : "") + "]";
	}

	/**
	 * Setters return the builder for chaining; the metadata and deduplicated setters are named
	 * isMetadata and isDeduplicated, unlike the fields they set.
	 */
	public static class Builder {
		private CipherCode cipherCode;
		private int compressionCode;
		private boolean metadata;
		private boolean deduplicated;
		private MD5Value sourceChecksum;
		private long sourceLength;
		private MD5Value transportChecksum;
		private long transportLength;

		public Builder cipherCode(CipherCode cipherCode) {
			this.cipherCode = cipherCode;
			return this;
		}

		public Builder compressionCode(int compressionCode) {
			this.compressionCode = compressionCode;
			return this;
		}

		public Builder isMetadata(boolean metadata) {
			this.metadata = metadata;
			return this;
		}

		public Builder isDeduplicated(boolean deduplicated) {
			this.deduplicated = deduplicated;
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

		public Builder transportChecksum(MD5Value transportChecksum) {
			this.transportChecksum = transportChecksum;
			return this;
		}

		public Builder transportLength(long transportLength) {
			this.transportLength = transportLength;
			return this;
		}

		/**
		 * Performs no checks; every call makes a new instance from the current fields.
		 */
		public TransportBlockMetadata build() {
			return new TransportBlockMetadata(this);
		}
	}
}
