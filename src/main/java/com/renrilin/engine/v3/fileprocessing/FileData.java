/*
 * An immutable result of processing one file, built with Builder and handed to the file-processing
 * delegate after the file's blocks. The two checksums may be absent, and the getters wrap them in
 * Optional. The encrypted path is held as the array it was given.
 */
package com.renrilin.engine.v3.fileprocessing;

import com.renrilin.backup.BackupCiphers.CipherCode;
import com.renrilin.crypto.MD5Value;
import com.renrilin.transport.FileType;

import java.util.Optional;

/**
 * What processing a file gave: the file's path and type, the cipher and its encrypted path (none for forensics), the
 * file as processed, the checksum over its blocks' checksums and its metadata block's checksum and length (where
 * they were taken).
 */
public class FileData {

	private final String filePath;
	private final FileType fileType;
	private final CipherCode cipherCode;
	/**
	 * The array is stored and returned without a copy, so any change a caller makes to it is seen
	 * by every reader.
	 */
	private final byte[] encryptedPath;
	private final ProcessedFile processedFile;
	/**
	 * May be null. The getters return an empty Optional in that case.
	 */
	private final MD5Value srcBlocksChecksum;
	private final MD5Value fileMetadataBlockChecksum;
	/**
	 * This is a plain long, so 0 is returned both when it was never set and when the length really
	 * is zero.
	 */
	private final long fileMetadataBlockLength;

	private FileData(Builder builder) {
		this.filePath = builder.filePath;
		this.fileType = builder.fileType;
		this.cipherCode = builder.cipherCode;
		this.encryptedPath = builder.encryptedPath;
		this.processedFile = builder.processedFile;
		this.srcBlocksChecksum = builder.srcBlocksChecksum;
		this.fileMetadataBlockChecksum = builder.fileMetadataBlockChecksum;
		this.fileMetadataBlockLength = builder.fileMetadataBlockLength;
	}

	public String getFilePath() {
		return filePath;
	}

	public FileType getFileType() {
		return fileType;
	}

	public CipherCode getCipherCode() {
		return cipherCode;
	}

	public byte[] getEncryptedPath() {
		return encryptedPath;
	}

	public ProcessedFile getProcessedFile() {
		return processedFile;
	}

	public Optional<MD5Value> getSrcBlocksChecksum() {
		return Optional.ofNullable(srcBlocksChecksum);
	}

	public Optional<MD5Value> getFileMetadataBlockChecksum() {
		return Optional.ofNullable(fileMetadataBlockChecksum);
	}

	public long getFileMetadataBlockLength() {
		return fileMetadataBlockLength;
	}

	@Override
	public String toString() {
		// Shows only the type, the path and the processed file.
		return "FileData[" + fileType + " " + filePath + ", " + processedFile + "]";
	}

	/**
	 * Unset fields stay null or 0, and build() accepts any combination of them.
	 */
	public static class Builder {
		private String filePath;
		private FileType fileType;
		private CipherCode cipherCode;
		private byte[] encryptedPath;
		private ProcessedFile processedFile;
		private MD5Value srcBlocksChecksum;
		private MD5Value fileMetadataBlockChecksum;
		private long fileMetadataBlockLength;

		public Builder filePath(String filePath) {
			this.filePath = filePath;
			return this;
		}

		public Builder fileType(FileType fileType) {
			this.fileType = fileType;
			return this;
		}

		public Builder cipherCode(CipherCode cipherCode) {
			this.cipherCode = cipherCode;
			return this;
		}

		public Builder encryptedPath(byte[] encryptedPath) {
			this.encryptedPath = encryptedPath;
			return this;
		}

		public Builder processedFile(ProcessedFile processedFile) {
			this.processedFile = processedFile;
			return this;
		}

		public Builder srcBlocksChecksum(MD5Value srcBlocksChecksum) {
			this.srcBlocksChecksum = srcBlocksChecksum;
			return this;
		}

		public Builder fileMetadataBlockChecksum(MD5Value fileMetadataBlockChecksum) {
			this.fileMetadataBlockChecksum = fileMetadataBlockChecksum;
			return this;
		}

		public Builder fileMetadataBlockLength(long fileMetadataBlockLength) {
			this.fileMetadataBlockLength = fileMetadataBlockLength;
			return this;
		}

		public FileData build() {
			return new FileData(this);
		}
	}
}
