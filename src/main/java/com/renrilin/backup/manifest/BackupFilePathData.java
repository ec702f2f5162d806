/*
 * Serializable message item that pairs a FileId with two byte arrays for a file path and reports
 * an estimate of its own message size. The constructor sets the FileId and both arrays, including
 * the deprecated one.
 */
package com.renrilin.backup.manifest;

import com.renrilin.io.path.FileId;
import com.renrilin.messaging.IMessageItem;
import com.renrilin.messaging.MessageSizeEstimator;

import java.io.Serializable;

public class BackupFilePathData implements Serializable, IMessageItem {

	private static final long serialVersionUID = -8907235597750979326L;

	private FileId fileId;

	@Deprecated
	private byte[] encPathBytes;

	private byte[] encPathBytesStructure;

	public BackupFilePathData(FileId fileId, byte[] encPathBytes, byte[] encPathBytesStructure) {
		super();
		this.fileId = fileId;
		this.encPathBytes = encPathBytes;
		this.encPathBytesStructure = encPathBytesStructure;
	}

	public FileId getFileId() {
		return fileId;
	}

	public byte[] getEncPathBytes() {
		return encPathBytes;
	}

	public byte[] getEncPathBytesStructure() {
		return encPathBytesStructure;
	}

	@Override
	public int getMessageItemSizeEstimate() {
		// Adds a fixed 16 to the estimator's sizes of all three fields.
		return 16 + MessageSizeEstimator.sizeOf(fileId) + MessageSizeEstimator.sizeOf(encPathBytes) + MessageSizeEstimator.sizeOf(encPathBytesStructure);
	}

}
