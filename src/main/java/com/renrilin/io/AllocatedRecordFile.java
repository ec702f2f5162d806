package com.renrilin.io;

import com.renrilin.exception.DebugRuntimeException;
import com.renrilin.utils.ByteArray;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.logging.Logger;

/**
 * Record file whose space is handed out in chunks of allocateSize bytes, each slot pre-filled with
 * EMPTY_BYTE. numRecords is the index of the first empty slot. numSlots is how many whole records
 * the contents area can hold.
 */
public class AllocatedRecordFile extends RecordFile {
	private static final Logger log = Logger.getLogger(AllocatedRecordFile.class.getName());

	/**
	 * The header must at least hold numRecords as one 8-byte long, read from offset 0.
	 */
	private static final long HEADER_SIZE = 8;

	/** value for empty */
	protected static final byte EMPTY_BYTE = -1;

	/** empty record that we reuse */
	private final byte[] emptyRecord;

	/** number of bytes to allocate each time we need space */
	private final int allocateSize;

	/** number of available slots */
	private long numSlots;

	public AllocatedRecordFile(String path, int recordSize, int allocateSize, int headerSize) {
		this(recordSize, allocateSize, headerSize, new IOStrategyFactory().createStrategyWithoutCache(path));
	}

	public AllocatedRecordFile(int recordSize, int allocateSize, int headerSize, IOStrategy ioStrategy) {
		super(ioStrategy, recordSize, headerSize);

		if (headerSize < HEADER_SIZE)
			throw new DebugRuntimeException("INVALID headerSize=" + headerSize
							+ ", Must be at least " + HEADER_SIZE + " bytes!, path=" + getPath());

		// allocateSize must be a whole multiple of recordSize so every allocation adds whole
		// slots. For example, recordSize 10 and allocateSize 60 give 6 slots per allocation.
		if (allocateSize < recordSize || (allocateSize % recordSize) != 0)
			throw new DebugRuntimeException("INVALID allocateSize=" + allocateSize + ", recordSize=" + recordSize + ", path=" + getPath());

		this.allocateSize = allocateSize;

		// reuse an empty record
		emptyRecord = getEmptyRecord();
	}

	/**
	 * Creates a record buffer that is empty.
	 */
	protected byte[] getEmptyRecord() {
		byte[] empty = new byte[recordSize];
		for (int i = 0; i < empty.length; i++) {
			empty[i] = EMPTY_BYTE;
		}
		return empty;
	}

	@Override
	public synchronized IDataFile open() throws FileNotFoundException, FileLockException, IOException {
		IDataFile dataFile = super.open();
		// Adds a chunk when the file has no free slot, so a new, empty file gets its first slots
		// here.
		allocate(true);
		return dataFile;
	}

	@Override
	protected void cleanup() {
		super.cleanup();

		// A failed header save is only logged, so cleanup still completes.
		try {
			if (isOpen())
				saveHeader();
		} catch (IOException e) {
			log.warning("Exception writing numRecords to header! " + e + ", " + this);
		}
	}

	private long readNumRecordsFromHeader() throws IOException {
		long numRecords = getLong(0);
		return numRecords;
	}

	/**
	 * Fills the fileHeaderBuffer with data
	 **/
	@Override
	protected synchronized void fillHeader() {
		super.fillHeader();
		headerBuffer.putLong(numRecords);
	}

	@Override
	protected void init() throws IOException {
		super.init();
		initNumSlots();
		initNumRecords();
	}

	private void initNumSlots() throws IOException {
		// Integer division, so a trailing partial record is not counted as a slot.
		numSlots = getContentsSize() / recordSize;
	}

	/**
	 * The header count is only a hint. The real count is the first empty slot found by scanning
	 * backwards from the hint to the last filled record, then forwards. With 0,1,3,4 filled and 2
	 * empty, a hint of 4 yields 5 but a hint of 3 yields 2.
	 */
	private void initNumRecords() throws IOException {
		long fromHeader = readNumRecordsFromHeader();

		if (numSlots == 0) {
			numRecords = 0;
		} else {
			// range check
			if (fromHeader < 0 || fromHeader > numSlots)
				fromHeader = 0;

			// now use the header numRecord as a HINT, but scan from there to get
			// the ACTUAL value

			// scan backwards looking for last previous record
			long i = fromHeader - 1;
			for (; i >= 0; i--) {
				ByteBuffer record = getRecord(i);
				if (!isEmpty(record)) {
					// found it!
					break;
				}
			}
			// No filled record before the hint, so the forward scan starts at slot 0.
			if (i < 0) {
				i = 0;
			}

			// scan forwards from i until we find an empty slot
			for (; i < numSlots; i++) {
				ByteBuffer record = getRecord(i);
				if (isEmpty(record)) {
					// found the first available slot index
					break;
				}
			}
			// If no empty slot was found, i equals numSlots and the file counts as full.
			numRecords = i;
		}

		// The header is only rewritten when the stored hint was wrong.
		if (fromHeader != numRecords) {
			// write the header!
			saveHeader();
		}
	}

	public int getAllocateSize() {
		return allocateSize;
	}

	public final long getNumSlots() {
		return numSlots;
	}

	private void allocate(boolean init) throws IOException {
		// Space is only added once every slot holds a record.
		if (numSlots == getNumRecords()) {
			long start = System.currentTimeMillis();

			int numAdditionalSlots = (allocateSize / recordSize);

			long startRecNum = getNumRecords();
			long endRecNum = startRecNum + numAdditionalSlots;

			// allocate the slots for writing
			for (long recordNum = startRecNum; recordNum < endRecNum; recordNum++) {
				writeEmpty(recordNum);
			}
			// On the init path, both counts are re-derived from disk. Otherwise numRecords is set
			// back to its value before the empty slots were written, and numSlots is recomputed
			// from the grown contents.
			if (init) {
				// set numRecords and numSlots
				init();
			} else {
				confirmContentsSize();
				numRecords = startRecNum;
				initNumSlots();
				// write numRecords to the header
				saveHeader();
			}

			log.info("Done allocating space. time(ms)=" + (System.currentTimeMillis() - start)
							+ ", numAdditionalSlots=" + numAdditionalSlots + ", " + this);
		}
	}

	private void writeEmpty(long recordNum) throws IOException {
		// now rewrite the empty buffer
		writeRecordBuffer.clear();
		// clear, put and flip leave the buffer holding exactly one empty record, ready to write.
		writeRecordBuffer.put(emptyRecord);
		writeRecordBuffer.flip();
		// write it
		writeRecordForRecordNumber(recordNum);
	}

	@Override
	public synchronized void truncate(long size) throws IOException {
		super.truncate(size);
		allocate(true);
	}

	@Override
	public synchronized void write(ByteBuffer src, long position) throws IOException {
		super.write(src, position);

		// After a write that leaves no free slot, the next chunk is allocated at once.
		if (numSlots == getNumRecords()) {
			allocate(false);
		}
	}

	/** checks a record and tells if it is empty */
	protected boolean isEmpty(ByteBuffer record) {
		// A null record counts as empty. Otherwise it must have exactly recordSize bytes remaining
		// and a backing array equal to emptyRecord.
		return (record == null || ((record.remaining() == recordSize) && ByteArray.equals(emptyRecord, record.array())));
	}

	/** checks if a record at this number actually exists */
	protected synchronized boolean containsRecordNumber(long recordNum) throws IOException {
		// Negative numbers and numbers past numRecords return false without reading the file.
		if (recordNum < 0 || recordNum > numRecords) {
			return false;
		} else {
			ByteBuffer record = getRecord(recordNum);
			return !isEmpty(record);
		}
	}

	@Override
	public String toString() {
		StringBuffer buffer = new StringBuffer();
		buffer.append(super.toString());
		buffer.append(", allocateSize = ").append(allocateSize);
		buffer.append(", numSlots = ").append(numSlots);
		buffer.append("]");
		return buffer.toString();
	}

	/**
	 * Self-check that initNumRecords recovers the true count from wrong or out-of-range header
	 * hints, including when a hole is punched at record 2.
	 */
	private void testInitNumRecords() throws IOException {
		writeTestRecord(0);
		writeTestRecord(1);

		// 0 and 1 exist, now empty 2
		confirm(2);
		init();
		confirm(2);

		numRecords = 0;
		saveHeader();
		init();
		confirm(2);

		numRecords = 1;
		saveHeader();

		init();
		confirm(2);

		// too far?
		numRecords = 3;
		saveHeader();

		init();
		confirm(2);

		numRecords = 4;
		saveHeader();

		init();
		confirm(2);

		// add some more
		writeTestRecord(2);
		writeTestRecord(3);
		writeTestRecord(4);

		// 0 through 4 exist, now empty 5
		confirm(5);

		// now empty record 2
		writeEmpty(2);

		// expect 2 now
		init();
		confirm(2);

		numRecords = 0;
		saveHeader();

		init();
		confirm(2);

		numRecords = 1;
		saveHeader();

		init();
		confirm(2);

		numRecords = 3;
		saveHeader();

		init();
		confirm(2);

		numRecords = 4;
		saveHeader();

		init();
		confirm(5);

		// too far again
		numRecords = 6;
		saveHeader();

		init();
		confirm(5);

		close();

		// now this does all the saving and correction
		open();
		confirm(5);
	}

	private void confirm(long num) {
		if (numRecords != num) {
			throw new RuntimeException("FAILED: numRecords=" + numRecords + ", num=" + num);
		}
	}

	private void writeTestRecord(long recordNum) throws IOException {
		writeRecordBuffer.clear();
		writeRecordBuffer.putLong(recordNum);
		writeRecordBuffer.putShort((short) recordNum);
		writeRecordBuffer.flip();
		writeRecordAtEnd();
	}

	public static void main(String[] args) {
		try {
			// recordSize 10 and allocateSize 60 give 6 slots per chunk, inside a 256-byte header
			// file.
			AllocatedRecordFile test = new AllocatedRecordFile("/tmp/test.arf", 10, 60, 256);
			test.open();
			test.clear();

			test.testInitNumRecords();

		} catch (IOException e) {
			e.printStackTrace();
		}

	}
}
