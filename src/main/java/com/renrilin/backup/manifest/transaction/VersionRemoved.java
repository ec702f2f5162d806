/*
 * A type 7 log record for one removed file version; it adds no fields to DefaultTransaction, so
 * the timestamp and file id carry all of its data.
 */
package com.renrilin.backup.manifest.transaction;

import com.renrilin.io.path.FileId;

import java.nio.ByteBuffer;

/**
 * Transaction log record: a version of the file was removed (its timestamp is the version's).
 */
public class VersionRemoved extends DefaultTransaction {

	private static final long serialVersionUID = 1L;

	public static final byte TYPE = 7;

	public VersionRemoved(long timestamp, FileId fileId) {
		super(timestamp, fileId);
	}

	public VersionRemoved(ByteBuffer buf) {
		super(buf);
	}

	@Override
	public byte getTxType() {
		return TYPE;
	}
}
