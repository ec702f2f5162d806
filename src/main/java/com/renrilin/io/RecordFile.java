/*
 * Fixed-size records stored after a header in a DataFile. numRecords starts as the count of whole
 * records in the contents. Every write through this class raises it when the write reaches past
 * the last record. Subclasses fill writeRecordBuffer, then call one of the writeRecord methods,
 * which all lead to write. Truncation goes through DataFile.truncate at a record boundary.
 */
package com.renrilin.io;

import com.renrilin.exception.DebugRuntimeException;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * A data file of fixed-size records that follow the header. Record n starts at headerSize + n * recordSize, and
 * numRecords is the number of records in use, so the next record is appended at getEmptyPosition().
 */
public class RecordFile extends DataFile {

	/** size of each record in bytes */
	protected final int recordSize;

	/** number of records in use */
	protected long numRecords;

	/** Subclasses fill this with one record, flipped, before calling one of the writeRecord methods. */
	protected final ByteBuffer writeRecordBuffer;

	public RecordFile (String path, int recordSize) {
		// With no header, record 0 starts at file position 0.
		this(path, recordSize, 0);
	}

	public RecordFile (String path, int recordSize, int headerSize) {
		this(new IOStrategyFactory().createStrategyWithoutCache(path), recordSize, headerSize);
	}

	public RecordFile (IOStrategy ioStrategy, int recordSize, int headerSize) {
		super(ioStrategy, headerSize);
		this.recordSize = recordSize;
		// The buffer is allocated once at recordSize bytes and reused by every writeRecord call,
		// so a subclass must refill and flip it before each write.
		this.writeRecordBuffer = ByteBuffer.allocate(recordSize);
	}

	/**
	 * The record count is the number of whole records in the contents; a trailing partial record is not counted.
	 */
	@Override
	protected void init () throws IOException {
		super.init();
		// Integer division drops a partial tail. For example, contents of 250 bytes with
		// recordSize 100 give 2 records.
		numRecords = getContentsSize() / recordSize;
	}

	public final int getRecordSize () {
		return recordSize;
	}

	public synchronized long getNumRecords () {
		return numRecords;
	}

	/**
	 * Return the file position of the given record number.
	 */
	public final long getRecordPosition (long recordNum) {
		// For example, with headerSize 16 and recordSize 100, record 3 starts at 16 + 300 = 316.
		return headerSize + recordNum * recordSize;
	}

	/**
	 * Return the file position where the next record is appended.
	 */
	public synchronized long getEmptyPosition () {
		// This is the position right after the last record in use, not necessarily the end of the
		// file.
		return getRecordPosition(numRecords);
	}

	/**
	 * Read the record with the given number into a new buffer, ready to be read from its start.
	 */
	public synchronized ByteBuffer getRecord (long recordNum) throws IOException {
		return getRecordAtPosition(getRecordPosition(recordNum));
	}

	/**
	 * Read one record at the given file position into a new buffer, ready to be read from its start.
	 */
	public synchronized ByteBuffer getRecordAtPosition (long position) throws IOException {
		ByteBuffer record = ByteBuffer.allocate(recordSize);
		get(record, position);
		// The flip makes the bytes read readable from index 0 and leaves the limit at the count
		// read.
		record.flip();
		return record;
	}

	/**
	 * Append the contents of writeRecordBuffer as the next record.
	 */
	protected synchronized void writeRecordAtEnd () throws IOException {
		writeRecordAtPosition(getEmptyPosition());
	}

	/**
	 * Write the contents of writeRecordBuffer as the record with the given number.
	 */
	protected synchronized void writeRecordForRecordNumber (long recordNum) throws IOException {
		writeRecordAtPosition(getRecordPosition(recordNum));
	}

	/**
	 * Write the contents of writeRecordBuffer at the given file position.
	 */
	protected synchronized void writeRecordAtPosition (long position) throws IOException {
		write(writeRecordBuffer, position);
	}

	/**
	 * A write that reaches past the last record in use extends numRecords to cover it.
	 */
	@Override
	public synchronized void write (ByteBuffer src, long position) throws IOException {
		// The length is taken before super.write, because the write consumes src's remaining
		// bytes.
		int length = src.remaining();
		super.write(src, position);
		long endOfWrite = position + length;
		// Rounds up, so a partial record counts. For example, with header 16 and recordSize 100,
		// writing 50 bytes at 216 ends at 266, giving (266 - 16 + 99) / 100 = 3 records.
		if (endOfWrite > getEmptyPosition()) {
			numRecords = (endOfWrite - headerSize + recordSize - 1) / recordSize;
		}
	}

	/**
	 * Remove the record with the given number and every record after it.
	 */
	protected synchronized void truncateRecordsFromRecordNum (long recordNum) throws IOException {
		truncate(getRecordPosition(recordNum));
	}

	/**
	 * Remove the given number of records from the end (all of them when there are fewer).
	 */
	public synchronized void truncateRecords (long numberToRemove) throws IOException {
		// max(0, ...) clamps the count. For example, removing 8 of 5 records truncates at record
		// 0, which is the end of the header.
		truncateRecordsFromRecordNum(Math.max(0, getNumRecords() - numberToRemove));
	}

	/**
	 * Check that the contents hold whole records only.
	 */
	protected synchronized void confirmContentsSize () {
		if (getContentsSize() % recordSize != 0) {
			throw new DebugRuntimeException("Contents size is not a whole number of records! contentsSize=" + getContentsSize() + ", recordSize=" + recordSize + ", " + this);
		}
	}

	@Override
	public String toString () {
		StringBuilder sb = new StringBuilder();
		sb.append(super.toString());
		sb.append(", recordSize = ").append(recordSize);
		sb.append(", numRecords = ").append(numRecords);
		return sb.toString();
	}
}
