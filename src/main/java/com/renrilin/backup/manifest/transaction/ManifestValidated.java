/*
 * A type 4 log record whose only data is its timestamp; it adds no fields to DefaultTransaction.
 */
package com.renrilin.backup.manifest.transaction;

import com.renrilin.io.path.FileId;

import java.nio.ByteBuffer;

/**
 * Transaction log record: the manifest was validated at this time (no file).
 */
public class ManifestValidated extends DefaultTransaction {

	private static final long serialVersionUID = 1L;

	public static final byte TYPE = 4;

	public ManifestValidated(long timestamp) {
		// Uses FileId.NULL_ID because the record concerns the whole manifest rather than one file.
		super(timestamp, FileId.NULL_ID);
	}

	public ManifestValidated(ByteBuffer buf) {
		super(buf);
	}

	@Override
	public byte getTxType() {
		return TYPE;
	}
}
