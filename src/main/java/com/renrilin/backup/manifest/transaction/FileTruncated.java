/*
 * A type 1 log record marking one file's history as cut back; it adds no fields to
 * DefaultTransaction, so only its type byte sets it apart.
 */
package com.renrilin.backup.manifest.transaction;

import com.renrilin.io.path.FileId;

import java.nio.ByteBuffer;

/**
 * Transaction log record: the file's history was cut back.
 */
public class FileTruncated extends DefaultTransaction {

	private static final long serialVersionUID = 1L;

	public static final byte TYPE = 1;

	public FileTruncated(long timestamp, FileId fileId) {
		super(timestamp, fileId);
	}

	public FileTruncated(ByteBuffer buf) {
		super(buf);
	}

	@Override
	public byte getTxType() {
		return TYPE;
	}
}
