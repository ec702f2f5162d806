/*
 * A type 10 log record marking one file as removed; it adds no fields to DefaultTransaction, so
 * only its type byte sets it apart.
 */
package com.renrilin.backup.manifest.transaction;

import com.renrilin.io.path.FileId;

import java.nio.ByteBuffer;

/**
 * Transaction log record: the file was removed from the archive.
 */
public class FileRemoved extends DefaultTransaction {

	private static final long serialVersionUID = 1L;

	public static final byte TYPE = 10;

	public FileRemoved(long timestamp, FileId fileId) {
		super(timestamp, fileId);
	}

	public FileRemoved(ByteBuffer buf) {
		super(buf);
	}

	@Override
	public byte getTxType() {
		return TYPE;
	}
}
