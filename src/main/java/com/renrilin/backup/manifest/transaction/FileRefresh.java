/*
 * A type 11 log record marking one file for a full new backup; it adds no fields to
 * DefaultTransaction, so only its type byte sets it apart.
 */
package com.renrilin.backup.manifest.transaction;

import com.renrilin.io.path.FileId;

import java.nio.ByteBuffer;

/**
 * Transaction log record: the file is to be backed up again in full.
 */
public class FileRefresh extends DefaultTransaction {

	private static final long serialVersionUID = 1L;

	public static final byte TYPE = 11;

	public FileRefresh(long timestamp, FileId fileId) {
		super(timestamp, fileId);
	}

	public FileRefresh(ByteBuffer buf) {
		super(buf);
	}

	@Override
	public byte getTxType() {
		return TYPE;
	}
}
