/*
 * A type 6 log record for one file whose parent is missing; its only data of its own is a single
 * flag byte.
 */
package com.renrilin.backup.manifest.transaction;

import com.renrilin.io.path.FileId;

import java.nio.ByteBuffer;

/**
 * Transaction log record: the file's parent is missing from the manifest; keyNeeded tells that the parent's key
 * (its path) has to be found.
 */
public class MissingParent extends Transaction {

	private static final long serialVersionUID = 1L;

	public static final byte TYPE = 6;

	private final boolean keyNeeded;

	public MissingParent(long timestamp, FileId fileId) {
		// keyNeeded defaults to false.
		this(timestamp, fileId, false);
	}

	public MissingParent(long timestamp, FileId fileId, boolean keyNeeded) {
		super(timestamp, fileId);
		this.keyNeeded = keyNeeded;
	}

	public MissingParent(ByteBuffer buf) {
		super(buf);
		// Any nonzero byte reads as true. The 11 bytes after it are padding that toByteBuffer
		// writes as zeros, and they are skipped so the record keeps 12 bytes of its own.
		this.keyNeeded = buf.get() != 0;
		buf.position(buf.position() + 11);
	}

	public boolean isKeyNeeded() {
		return keyNeeded;
	}

	@Override
	public byte getTxType() {
		return TYPE;
	}

	@Override
	protected void toByteBuffer(ByteBuffer buf) {
		buf.put((byte) (keyNeeded ? 1 : 0));
		buf.put(new byte[11]);
	}
}
