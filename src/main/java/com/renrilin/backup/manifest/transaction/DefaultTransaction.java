/*
 * Base for transactions with no payload of their own. Its 12-byte slot after the common header is
 * written as zero filler and skipped on reading, so its records have the same size as a
 * BlockRemoved record. Its text form ends in ",,]", leaving the block-number slot empty.
 */
package com.renrilin.backup.manifest.transaction;

import com.renrilin.io.path.FileId;

import java.nio.ByteBuffer;

public abstract class DefaultTransaction extends Transaction {

	private static final long serialVersionUID = 5694869317121205983L;
	
	private static final int FILLER_SIZE = 12;
	private static final byte[] FILLER = new byte[FILLER_SIZE]; 

	DefaultTransaction(long timestamp, FileId fileId) {
		super(timestamp, fileId);
	}

	DefaultTransaction(byte[] bytes) {
		this(ByteBuffer.wrap(bytes));
	}

	DefaultTransaction(ByteBuffer buf) {
		super(buf);
		int pos = buf.position();
		buf.position(pos + FILLER_SIZE);
	}

	@Override
	protected void toByteBuffer(ByteBuffer buf) {
		buf.put(FILLER);
	}

	@Override
	public String toTLRecordString() {
		final StringBuffer buffer = new StringBuffer();
		buffer.append(super.toTLRecordString());
		buffer.append(",");
		buffer.append(",");
		buffer.append("]");
		return buffer.toString();
	}

}
