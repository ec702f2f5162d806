/*
 * Common base for fixed-size 53-byte transaction records. A record holds a type byte, a checksum,
 * a timestamp and a file id, then 12 payload bytes supplied by each subclass through the abstract
 * toByteBuffer hook. The ByteBuffer constructor reads the header back in the same order and leaves
 * the buffer at the payload for the subclass constructor to read. A transaction is marked removed
 * by giving it the null checksum value rather than by deleting it.
 */
package com.renrilin.backup.manifest.transaction;

import com.renrilin.crypto.MD5Value;
import com.renrilin.io.path.FileId;

import java.io.Serializable;
import java.nio.ByteBuffer;

public abstract class Transaction implements Serializable, ITransaction {

	static final long serialVersionUID = -6728217032067453633L;

	/** Transaction checksum; a null checksum marks the transaction as removed */
	private MD5Value txChecksum;
	/**
	 * Timestamp of the transaction
	 */
	private long timestamp = -1;

	/**
	 * Identifies the file system referent.
	 */
	private final FileId fileId;

	/**
	 * The timestamp stays at -1 until setTimestamp is called.
	 */
	public Transaction(FileId fileId) {
		this.fileId = fileId;
	}

	Transaction(long timestamp, FileId fileId) {
		this.timestamp = timestamp;
		this.fileId = fileId;
	}

	Transaction(ByteBuffer buf) {
		// The type byte is consumed so that reading stays aligned, but it is not stored; getTxType
		// supplies the type from the subclass instead.
		buf.get(); // skip txType
		txChecksum = MD5Value.newMD5Value(MD5Value.getMD5Bytes(buf, true));
		timestamp = buf.getLong();
		this.fileId = new FileId(MD5Value.getMD5Bytes(buf));
	}

	@Override
	public abstract byte getTxType();

	@Override
	public MD5Value getTxChecksum() {
		return this.txChecksum;
	}

	@Override
	public void setTxChecksum(MD5Value txChecksum) {
		this.txChecksum = txChecksum;
	}

	@Override
	public long getTimestamp() {
		return this.timestamp;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	@Override
	public FileId getFileId() {
		return this.fileId;
	}

	@Override
	public boolean isRemoved() {
		return isRemoved(this.txChecksum);
	}

	private static boolean isRemoved(MD5Value txChecksum) {
		return MD5Value.isNull(txChecksum);
	}

	/**
	 * Installs the MD5Value.NULL value that isRemoved recognises through MD5Value.isNull.
	 */
	public void removed() {
		this.txChecksum = new MD5Value(MD5Value.NULL);
	}

	byte[] toBytes() {
		// array() returns the whole 53-byte backing array, regardless of the position and limit
		// set by flip.
		return toByteBuffer().array();
	}

	@Override
	public ByteBuffer toByteBuffer() {
		// fixed-size record: type, checksum, timestamp, file id, then subclass data
		ByteBuffer buf = ByteBuffer.allocate(53);
		buf.put(getTxType());
		buf.put(MD5Value.toNullBytes(this.txChecksum));
		buf.putLong(this.timestamp);
		buf.put(this.fileId.array());
		toByteBuffer(buf);
		// Flipping sets the limit to the bytes written and the position to 0, so callers read the
		// record from its start.
		buf.flip();
		return buf;
	}

	protected abstract void toByteBuffer(ByteBuffer buf);

	@Override
	public String toString() {
		final StringBuffer buffer = new StringBuffer();
		buffer.append(this.getClass().getSimpleName());
		buffer.append("@").append(hashCode());
		buffer.append("[ ");
		buffer.append("txType= ").append(getTxType());
		buffer.append(", txChecksum = ").append(this.txChecksum);
		buffer.append(", timestamp = ").append(this.timestamp);
		buffer.append(", fileId = ").append(this.fileId);
		buffer.append("]");
		return buffer.toString();
	}

	/**
	 * The string has no closing bracket; subclasses append their trailing fields and "]".
	 */
	public String toTLRecordString() {
		final StringBuffer buffer = new StringBuffer();
		buffer.append(getTxType());
		buffer.append(",").append(this.txChecksum);
		buffer.append(",").append(this.timestamp);
		buffer.append(",").append(this.fileId);
		return buffer.toString();
	}

}
