/*
 * Immutable value built through the nested Builder: each setter stores one field, and build copies
 * them all into a new instance. Fields never set keep Java defaults (null, 0, false), and build
 * checks nothing, so supplying required fields is up to the caller. The object is serialized
 * inside a file data item, so every field type must stay serializable.
 */
package com.renrilin.engine.v3.messages;

import com.renrilin.crypto.MD5Value;
import com.renrilin.crypto.SHA256Value;
import com.renrilin.io.path.FileId;
import com.renrilin.transport.FileType;

/**
 * A version of a file as it is sent to the destination: its file id and parent's, type, encrypted path and cipher,
 * source checksums, length and last modified time, the checksum over its blocks' checksums and its metadata block,
 * the user, whether it is to be pruned (excluded from the plan) and when the version was made.
 */
public class FileVersionInfo implements java.io.Serializable {

	private static final long serialVersionUID = 1L;

	private final boolean metadataOnly;
	private final com.renrilin.backup.BackupCiphers.CipherCode cipherCode;
	/**
	 * The array is stored as given, not copied, and the getter returns that same array, so it must
	 * not be changed after build.
	 */
	private final byte[] encryptedPath;
	private final FileId fileId;
	private final FileId parentFileId;
	private final FileType fileType;
	private final MD5Value sourceChecksumMD5;
	private final SHA256Value sourceChecksumSHA256;
	private final long sourceLastModified;
	private final long sourceLength;
	private final String userUid;
	/**
	 * When set, toString adds ", prune".
	 */
	private final boolean isMarkedForPruning;
	private final long versionTimestamp;
	private final MD5Value sourceBlocksChecksum;
	private final TransportBlockInfo metadataBlockInfo;

	/**
	 * Copies every builder field, so reusing or changing the builder afterwards leaves this
	 * instance alone, except for the encrypted path array, which both share.
	 */
	private FileVersionInfo(Builder b) {
		this.metadataOnly = b.metadataOnly;
		this.cipherCode = b.cipherCode;
		this.encryptedPath = b.encryptedPath;
		this.fileId = b.fileId;
		this.parentFileId = b.parentFileId;
		this.fileType = b.fileType;
		this.sourceChecksumMD5 = b.sourceChecksumMD5;
		this.sourceChecksumSHA256 = b.sourceChecksumSHA256;
		this.sourceLastModified = b.sourceLastModified;
		this.sourceLength = b.sourceLength;
		this.userUid = b.userUid;
		this.isMarkedForPruning = b.isMarkedForPruning;
		this.versionTimestamp = b.versionTimestamp;
		this.sourceBlocksChecksum = b.sourceBlocksChecksum;
		this.metadataBlockInfo = b.metadataBlockInfo;
	}

	public boolean isMetadataOnly() {
		return metadataOnly;
	}

	public com.renrilin.backup.BackupCiphers.CipherCode getCipherCode() {
		return cipherCode;
	}

	public byte[] getEncryptedPath() {
		// Returns the stored array itself.
		return encryptedPath;
	}

	public FileId getFileId() {
		return fileId;
	}

	public FileId getParentFileId() {
		return parentFileId;
	}

	public FileType getFileType() {
		return fileType;
	}

	public MD5Value getSourceChecksumMD5() {
		return sourceChecksumMD5;
	}

	public SHA256Value getSourceChecksumSHA256() {
		return sourceChecksumSHA256;
	}

	public long getSourceLastModified() {
		return sourceLastModified;
	}

	public long getSourceLength() {
		return sourceLength;
	}

	public String getUserUid() {
		return userUid;
	}

	public boolean isMarkedForPruning() {
		return isMarkedForPruning;
	}

	public long getVersionTimestamp() {
		return versionTimestamp;
	}

	public MD5Value getSourceBlocksChecksum() {
		return sourceBlocksChecksum;
	}

	public TransportBlockInfo getMetadataBlockInfo() {
		return metadataBlockInfo;
	}

	@Override
	public String toString() {
		// Leaves out the path, cipher, SHA-256 checksum and user, so log lines show none of them.
		return "FileVersionInfo[" + fileType + ", fileId=" + fileId + ", md5=" + sourceChecksumMD5 + ", length=" + sourceLength
				+ ", lastModified=" + sourceLastModified + (isMarkedForPruning ? ", prune" : "") + "]";
	}

	/**
	 * Mutable and unsynchronized; each setter returns the builder for chaining, and build may be
	 * called more than once to make separate instances with the same fields.
	 */
	public static class Builder {
		private boolean metadataOnly;
		private com.renrilin.backup.BackupCiphers.CipherCode cipherCode;
		private byte[] encryptedPath;
		private FileId fileId;
		private FileId parentFileId;
		private FileType fileType;
		private MD5Value sourceChecksumMD5;
		private SHA256Value sourceChecksumSHA256;
		private long sourceLastModified;
		private long sourceLength;
		private String userUid;
		private boolean isMarkedForPruning;
		private long versionTimestamp;
		private MD5Value sourceBlocksChecksum;
		private TransportBlockInfo metadataBlockInfo;

		public Builder metadataOnly(boolean metadataOnly) {
			this.metadataOnly = metadataOnly;
			return this;
		}

		public Builder cipherCode(com.renrilin.backup.BackupCiphers.CipherCode cipherCode) {
			this.cipherCode = cipherCode;
			return this;
		}

		public Builder encryptedPath(byte[] encryptedPath) {
			this.encryptedPath = encryptedPath;
			return this;
		}

		public Builder fileId(FileId fileId) {
			this.fileId = fileId;
			return this;
		}

		public Builder parentFileId(FileId parentFileId) {
			this.parentFileId = parentFileId;
			return this;
		}

		public Builder fileType(FileType fileType) {
			this.fileType = fileType;
			return this;
		}

		public Builder sourceChecksumMD5(MD5Value sourceChecksumMD5) {
			this.sourceChecksumMD5 = sourceChecksumMD5;
			return this;
		}

		public Builder sourceChecksumSHA256(SHA256Value sourceChecksumSHA256) {
			this.sourceChecksumSHA256 = sourceChecksumSHA256;
			return this;
		}

		public Builder sourceLastModified(long sourceLastModified) {
			this.sourceLastModified = sourceLastModified;
			return this;
		}

		public Builder sourceLength(long sourceLength) {
			this.sourceLength = sourceLength;
			return this;
		}

		public Builder userUid(String userUid) {
			this.userUid = userUid;
			return this;
		}

		public Builder isMarkedForPruning(boolean isMarkedForPruning) {
			this.isMarkedForPruning = isMarkedForPruning;
			return this;
		}

		public Builder versionTimestamp(long versionTimestamp) {
			this.versionTimestamp = versionTimestamp;
			return this;
		}

		public Builder sourceBlocksChecksum(MD5Value sourceBlocksChecksum) {
			this.sourceBlocksChecksum = sourceBlocksChecksum;
			return this;
		}

		public Builder metadataBlockInfo(TransportBlockInfo metadataBlockInfo) {
			this.metadataBlockInfo = metadataBlockInfo;
			return this;
		}

		/**
		 * Performs no checks: a missing file id or type gives a version with null there.
		 */
		public FileVersionInfo build() {
			return new FileVersionInfo(this);
		}
	}
}
