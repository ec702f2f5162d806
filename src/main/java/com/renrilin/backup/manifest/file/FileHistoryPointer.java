package com.renrilin.backup.manifest.file;

import com.renrilin.io.path.FileId;

public final class FileHistoryPointer {

	/** Unique form of a file. */
	private final FileId fileId;
	/** Position of file history record. */
	private long fhPosition;
	/** Length of the file history record. (a hint, may be zero) */
	private final int fhLength;

	/**
	 * A position of -1 means there is no history record; hasHistory tests for it.
	 */
	FileHistoryPointer(final FileId fileId) {
		this.fhPosition = -1;
		this.fileId = fileId;
		this.fhLength = 0;
	}

	/**
	 * fhLength is only a hint; zero means the length is unknown.
	 */
	FileHistoryPointer(final FileId fileId, final long fhPosition, final int fhLength) {
		this.fileId = fileId;
		this.fhPosition = fhPosition;
		this.fhLength = fhLength;
	}

	public FileId getFileId() {
		return fileId;
	}

	boolean hasHistory() {
		return fhPosition > -1;
	}

	public long getFhPosition() {
		return fhPosition;
	}

	int getFhLength() {
		return fhLength;
	}

	@Override
	public String toString() {
		final StringBuilder b = new StringBuilder();
		b.append("FHP[");
		b.append("fileId = ").append(fileId);
		b.append(", fhPosition = ").append(fhPosition);
		b.append(", fhLength = ").append(fhLength);
		b.append("]");
		return b.toString();
	}

}
