package com.renrilin.backup.save;

import com.renrilin.backup.manifest.BackupFile;
import com.renrilin.crypto.MD5Value;
import com.renrilin.exception.DebugException;
import com.renrilin.indexfile.BplusTreeIndexFile;
import com.renrilin.io.BinaryByteUnit;
import com.renrilin.io.DataFile;
import com.renrilin.io.FileUtilityService;
import com.renrilin.io.IOIterator;
import com.renrilin.io.IOUtilService;
import com.renrilin.io.path.FileId;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.ByteArray;
import com.renrilin.utils.Stopwatch;
import com.renrilin.utils.Utf8;

import java.io.File;
import java.io.IOException;
import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;

public class FileTodoSet extends DataFile {
	private static final Logger  log                = LoggerFactory.getLogger(FileTodoSet.class);

	private interface StatsHeader {
		int NUM_TODOS_SIZE = Integer.SIZE / Byte.SIZE;
		int NUM_BYTES_SIZE = Long.SIZE / Byte.SIZE;

		int NUM_TODOS_POS  = 0;
		int NUM_BYTES_POS  = NUM_TODOS_POS + NUM_TODOS_SIZE;

		int TOTAL_LEN      = NUM_BYTES_POS + NUM_BYTES_SIZE;
	}

	/**
	 * The set is indexed by compare key and by FileId.
	 */
	private final BplusTreeIndexFile        keyIndex;
	private final BplusTreeIndexFile        fileIdIndex;

	/**
	 * Total size of the fixed portion of an entry: newFile flag, state, source length, source last modified, fileId,
	 * parent fileId, type and path length.
	 */
	private final static int                FIXED_PORTION_SIZE = 53;

	/**
	 * Written over an entry's first byte to mark it removed; readers and the rebuild skip entries
	 * that start with it.
	 */
	private static final byte               REMOVED            = (byte) 0xFF;

	private final static String             KEY_INDEX_EXT      = "x";
	private final static String             ID_INDEX_EXT       = "i";

	/**
	 * Starts at 4 KB and is replaced by a buffer of twice the size when an entry does not fit.
	 */
	private ByteBuffer                                          writeBuffer                 = ByteBuffer
	                                                                                                .allocate(BinaryByteUnit.KILOBYTE
	                                                                                                        .asBytes(4).intValue());

	private final ByteBuffer                statsBuffer        = ByteBuffer.allocate(StatsHeader.TOTAL_LEN);
	private final ByteBuffer                fixedBuf           = ByteBuffer.allocate(FIXED_PORTION_SIZE);
	private int                             numTodos;
	private long                            numBytes;

	/**
	 * Set when the index files disagree with the data file; buildIndexes consumes it.
	 */
	private boolean                         reindex;
	
	private final FileUtilityService fileUtilityService;

	public FileTodoSet(String file) {
		super(file);
		this.fileUtilityService = new FileUtilityService();
		keyIndex = new BplusTreeIndexFile(super.getPath() + KEY_INDEX_EXT, 20, null, new IOUtilService());
		fileIdIndex = new BplusTreeIndexFile(super.getPath() + ID_INDEX_EXT, 16, null, new IOUtilService());
	}

	@Override
	public synchronized FileTodoSet open() throws IOException {
		if (!isOpen()) {
			super.open();
			openCompareKeyIndex();
			openFileIdIndex();
		}
		return this;
	}

	private void openCompareKeyIndex() throws IOException {
		try {
			keyIndex.open();
		}
		catch (Exception e) {
			log.warn("Problem while opening FTS.Key index! Clearing indexes..." + this + ", " + e);
			clearIndexes();
		}
		// An empty data file with a keyed index means the index is stale, so everything is
		// cleared; data past the header with an empty index needs only a rebuild.
		if (length() == 0 && keyIndex.firstKey() != null) {
			log.info("File is empty but the FTS.Key index has a key! Clearing indexes..." + this);
			clearIndexes();
		} else if (length() > StatsHeader.TOTAL_LEN && keyIndex.length() == 0) {
			log.trace("File has length but no FTS.Key first key, re-build indexes! " + this);
			reindex = true;
		}
	}

	private void openFileIdIndex() throws IOException {
		try {
			fileIdIndex.open();
		}
		catch (Exception e) {
			log.warn("Problem while opening FTS.FileId! Clearing indexes..." + this + ", " + e);
			clearIndexes();
		}
		if (length() == 0 && fileIdIndex.firstKey() != null) {
			log.info("File is empty but the FTS.FileId has a key! Clearing indexes..." + this);
			clearIndexes();
		} else if (length() > StatsHeader.TOTAL_LEN && fileIdIndex.firstKey() == null) {
			log.trace("File has length but no FTS.FileId first key, re-build indexes! " + this);
			reindex = true;
		}
	}

	public void truncate(long length) throws IOException {
		super.truncate(length);
	}

	@Override
	protected void init() throws IOException {
		super.init();
		// write our stats header.
		if (super.getDataSize() == 0) {
			setStats(0, 0);
		}
		assert super.getDataSize() >= StatsHeader.TOTAL_LEN : "Incomplete stats header! " + this;
		loadStats();
	}

	@Override
	protected void cleanup() {
		super.cleanup();
		keyIndex.close();
		fileIdIndex.close();
	}

	public synchronized void clear() throws IOException {
		// When open, the data is cleared and the indexes are flagged for rebuild; when closed, the
		// three files are deleted instead.
		if (isOpen()) {
			super.clear();
			clearIndexes();
		} else {
			// The file is closed.
			log.debug("FileTodoSet is closed when clearing so delete the files. " + this);
			delete();
			keyIndex.delete();
			fileIdIndex.delete();
		}
	}

	private void clearIndexes() throws IOException {
		// Setting the flag here makes the next indexed call scan the data again after any clear.
		reindex = true;
		keyIndex.clear();
		fileIdIndex.clear();
	}

	public boolean delete() {
		boolean fileDeleted = super.delete();
		boolean keyDeleted = keyIndex.delete();
		boolean idDeleted = fileIdIndex.delete();
		return fileDeleted && keyDeleted && idDeleted;
	}

	/**
	 * Adds or updates the given TODO. When adding a TODO, we check the fileId to see if it already exists. We also check
	 * to see if the file length, last modified and compare key have changed. If not, we leave the TODO alone and return
	 * the given one. If so, we remove the existing TODO and add the new one.
	 * 
	 * @param fileTodoIndex
	 * @return the given FileTodoIndex when an unchanged version is already in the file, otherwise the replaced existing
	 *         TODO or null if there was none
	 * @throws IOException
	 */
	public FileTodoIndex addFileTodoIndex(FileTodoIndex fileTodoIndex) throws IOException {
		// Assumes the set is open; the rebuild calls checkOpen.
		buildIndexes();

		FileId fileId = fileTodoIndex.getFileId();
		ByteArray compareKey = fileTodoIndex.getCompareKey();
		FileTodoIndex existingTodo = getFileTodoIndexByFileId(fileId);
		if (existingTodo != null) {
			// check to compare this
			if (fileTodoIndex.getSourceLength() == existingTodo.getSourceLength()
					&& (fileTodoIndex.isDirectory() || fileTodoIndex.getSourceLastMod() == existingTodo.getSourceLastMod())
					&& compareKey.equals(existingTodo.getCompareKey())) {
				// the same data, don't bother
				return fileTodoIndex;
			}
			// otherwise remove the old todo and write the new one
			removeFileTodoIndex(fileId);
		}

		writeBuffer.clear();

		try {
			fileTodoIndex.toBytes(writeBuffer);
		}
		catch (BufferOverflowException e) {
			log.warn("Doubling FTS write buffer - current writeBuffer=" + writeBuffer + ", fileTodoIndex=" + fileTodoIndex);
			writeBuffer = ByteBuffer.allocate(writeBuffer.capacity() * 2);
			// Only one retry is made, with the doubled buffer kept for later calls.
			fileTodoIndex.toBytes(writeBuffer);
		}

		writeBuffer.flip();
		// New entries always go at the current end of the data, which is at least 12 so the header
		// is never overwritten.
		long position = getDataSize();
		assert position >= StatsHeader.TOTAL_LEN : "FTS index position not beyond the stats header! " + this;
		super.write(writeBuffer, position);
		keyIndex.set(compareKey, position);
		fileIdIndex.set(fileId, position);

		adjustStats(1, fileTodoIndex.getSourceLength());
		return existingTodo;
	}

	public FileTodoIndex getNextFileTodo(FileTodoIndex lastTodo) throws IOException {
		buildIndexes();
		FileTodoIndex result = null;
		while (true) {
			ByteArray key;
			if (lastTodo != null) {
				ByteArray lastCompareKey = lastTodo.getCompareKey();
				key = keyIndex.nextKey(lastCompareKey);
			} else {
				key = keyIndex.firstKey();
			}
			if (key == null) {
				result = null;
				break;
			}

			long position = keyIndex.getPosition(key);
			if (position > -1) {
				result = getFileTodoIndexAtPosition(position);
				// A null result means the entry carries the removed marker, so its stale key is
				// dropped and the loop asks again for the next key after the same last key.
				if (result != null) {
					break;
				}
			// skip this and remove
			keyIndex.removeKey(key);
			} else {
			result = null;
			break;
			}
		}
		return result;
	}

	/**
	 * @param fileId the file id to remove
	 * @return @true if there was one to remove, @false if no todo was found
	 * @throws IOException
	 */
	public boolean removeFileTodoIndex(FileId fileId) throws IOException {
		buildIndexes();

		boolean result = false;
		// A position of -1 means the FileId is not indexed.
		long position = fileIdIndex.getPosition(fileId);
		if (position > -1) {
			fixedBuf.clear();
			super.get(fixedBuf, position);
			fixedBuf.flip();
			byte newFileByte = fixedBuf.get();
			if (newFileByte != REMOVED) {
				/* state */fixedBuf.get();
				// The state byte is skipped; only the length and modified time are needed to
				// rebuild the compare key.
				long sourceLength = fixedBuf.getLong();
				long sourceLastMod = fixedBuf.getLong();

				// set the removed flag
				super.write(position, REMOVED);

				// The compare key is recomputed from the stored fields, because the key index maps
				// key to position and cannot be searched by position.
				ByteArray key = FileTodoIndex.getCompareKey(sourceLastMod, sourceLength, fileId);
				keyIndex.removeKey(key);

				adjustStats(-1, -sourceLength);
			} else {
				log.warn("Already removed! fileId=" + fileId + ", " + this);
			}
			// The FileId key is dropped even for an entry already marked removed, so true means an
			// index entry was found, not that stats changed.
			fileIdIndex.removeKey(fileId);
			result = true;
		}
		return result;
	}

	public boolean containsFileTodoIndex(FileId fileId) throws IOException {
		buildIndexes();

		long position = fileIdIndex.getPosition(fileId);
		return (position > -1);
	}

	public FileTodoIndex getFileTodoIndex(FileId fileId) throws IOException {
		buildIndexes();
		return getFileTodoIndexByFileId(fileId);
	}

	private FileTodoIndex getFileTodoIndexByFileId(FileId fileId) throws IOException {
		FileTodoIndex result = null;
		long position = fileIdIndex.getPosition(fileId);
		if (position > -1) {
			result = getFileTodoIndexAtPosition(position);
		}
		return result;
	}

	/**
	 * Returns null for an entry marked removed. Reads the 53-byte header into the shared fixed
	 * buffer, then reads pathLen bytes right after it. Any failure other than an IOException
	 * clears the whole set and is rethrown unchecked.
	 */
	private FileTodoIndex getFileTodoIndexAtPosition(long positionOfTodo) throws IOException {
		try {
			// read the fixed portion
			fixedBuf.clear();
			super.get(fixedBuf, positionOfTodo);
			fixedBuf.flip();

			FileTodoIndex result = null;

			byte newFileByte = fixedBuf.get();
			if (newFileByte != REMOVED) {
				boolean newFile = com.renrilin.io.Byte.toBoolean(newFileByte);
				FileTodoIndex.State state = FileTodoIndex.State.fromState(fixedBuf.get());
				long sourceLength = fixedBuf.getLong();
				long sourceLastMod = fixedBuf.getLong();
				FileId fileId = new FileId(MD5Value.getMD5Bytes(fixedBuf));
				FileId parentFileId = new FileId(MD5Value.getMD5Bytes(fixedBuf));
				byte type = fixedBuf.get();
				short pathLen = fixedBuf.getShort();
				
				// The length is a signed short, so lengths above 32767 read back negative and are
				// rejected here.
				if (pathLen < 0) {
					throw new DebugException("getFileTodoIndexAtPosition(): pathLen is INVALID pathLen=" + pathLen 
						+ ", position=" + positionOfTodo);
				}
				byte[] pathBytes = new byte[pathLen];
				super.get(pathBytes, positionOfTodo + FIXED_PORTION_SIZE);
				BackupFile relativeFile = new BackupFile(fileId, parentFileId, type, Utf8.newString(pathBytes));
				result = new FileTodoIndex(relativeFile, newFile, state, sourceLength, sourceLastMod);
			}
			return result;
		}
		catch (IOException e) {
			throw e;
		}
		catch (Exception e) {
			clear();
			throw new RuntimeException("Unexpected Exception getting file todo index at position=" + positionOfTodo
			        + ". FTS CLEARED! " + this + ", " + e, e);
		}
	}

	public final void copyFromAnother(FileTodoSet another) throws IOException {
		File otherFile = another.getPath();
		if (otherFile.exists()) {
			// The file is closed before being replaced so the copy is not mixed with open state;
			// open then reads the copied header.
			close();
			File thisFile = getPath();
			thisFile.delete();
			this.fileUtilityService.copyFile(otherFile, thisFile);
			keyIndex.copyFromAnother(another.keyIndex);
			fileIdIndex.copyFromAnother(another.fileIdIndex);
			open();
			// The header is overwritten with the other set's in-memory counts, which take
			// precedence over whatever the copied header held.
			setStats(another.getNumTodos(), another.getNumSourceBytes());
		}
	}

	public final int getNumTodos() {
		return numTodos;
	}

	public final long getNumSourceBytes() {
		return numBytes;
	}

	private void setStats(int newNumTodos, long newNumBytes) throws IOException {
		this.numTodos = newNumTodos;
		this.numBytes = newNumBytes;
		saveStats();
	}

	private void adjustStats(int deltaNumTodos, long deltaNumBytes) throws IOException {
		// Both counts change together and are written to disk at once, so the header tracks each
		// add and remove.
		numTodos += deltaNumTodos;
		numBytes += deltaNumBytes;
		saveStats();
	}

	private void loadStats() throws IOException {
		statsBuffer.clear();
		super.get(statsBuffer, 0);
		statsBuffer.flip();
		numTodos = statsBuffer.getInt();
		numBytes = statsBuffer.getLong();
	}

	private void saveStats() throws IOException {
		statsBuffer.clear();
		statsBuffer.putInt(numTodos);
		statsBuffer.putLong(numBytes);
		statsBuffer.flip();
		// Always written at offset 0, leaving entry data untouched.
		super.write(statsBuffer, 0);
	}

	public final IOIterator<FileId> fileIdIterator() throws IOException {
		buildIndexes();
		return new FileIdIterator(fileIdIndex.keyIterator());
	}

	public final int sizeOfKeyIndex() throws IOException {
		buildIndexes();
		return keyIndex.getNumberOfKeys();
	}

	public final int sizeOfFileIdIndex() throws IOException {
		buildIndexes();
		return fileIdIndex.getNumberOfKeys();
	}

	/**
	 * Rebuild scans entries from offset 12, stepping FIXED_PORTION_SIZE plus pathLen each time;
	 * for example, a first entry with a 10-byte path moves the scan from 12 to 75. Removed entries
	 * are stepped over but not indexed or counted. The stats are then recomputed from the
	 * surviving entries.
	 */
	private void buildIndexes() throws IOException {
		if (reindex) {
			super.checkOpen();
			final Stopwatch stopwatch = new Stopwatch();
			clearIndexes();
			ByteBuffer entryBuf;
			long dataSize = getDataSize();
			log.debug("Start building FTS Index...dataSize=" + dataSize);

			try {
				int numTodos = 0;
				long numBytes = 0;
				// reuse the fixed portion buffer to read each entry header
				entryBuf = fixedBuf;
				long entryPos = StatsHeader.TOTAL_LEN;
				while (entryPos < getDataSize()) {
					entryBuf.clear();
					super.get(entryBuf, entryPos);
					entryBuf.flip();
					byte newFile = entryBuf.get();
					/* state */entryBuf.get();
					long sourceLength = entryBuf.getLong();
					long sourceLastMod = entryBuf.getLong();
					FileId fileId = new FileId(MD5Value.getMD5Bytes(entryBuf));
					// skip the parent fileId
					entryBuf.position(entryBuf.position() + 16);
					/* type */entryBuf.get();
					short pathLen = entryBuf.getShort();
					
					if (pathLen < 0) {
						throw new DebugException("buildIndex(): pathLen is NEGATIVE pathLen=" + pathLen 
							+ ", entryPos=" + entryPos);
					}
					
					if (newFile != REMOVED) {
						ByteArray compareKey = FileTodoIndex.getCompareKey(sourceLastMod, sourceLength, fileId);
						keyIndex.set(compareKey, entryPos);

						fileIdIndex.set(fileId, entryPos);

						numTodos++;
						numBytes += sourceLength;
					}
					entryPos += FIXED_PORTION_SIZE + pathLen;
				}
				// Replaces the header counts so that they agree with the entries just scanned.
				setStats(numTodos, numBytes);

				reindex = false;
				log.debug("Done building FTS Index! time(ms)=" + stopwatch.stop() + ", " + this);
			}
			catch (IOException e) {
				// Clearing the indexes leaves the flag set, so the next call tries the rebuild
				// again; other failures wipe the whole set.
				clearIndexes();
				throw e;
			}
			catch (Exception e) {
				clear();
				throw new RuntimeException("Unexpected Exception building FTS Index!  FTS CLEARED! " + this + ", " + e, e);
			}
		}
	}

	/**
	 * Wraps the FileId index key iterator, converting each key to a FileId.
	 */
	public static final class FileIdIterator implements IOIterator<FileId> {
		private final IOIterator<ByteArray> keyIter;

		public FileIdIterator(IOIterator<ByteArray> byteBufferIter) {
			super();
			this.keyIter = byteBufferIter;
		}

		public boolean hasNext() throws IOException {
			return keyIter.hasNext();
		}

		/**
		 * Each raw index key is turned back into a FileId from its byte array.
		 */
		public FileId next() throws IOException {
			ByteArray key = keyIter.next();
			return new FileId(key.array());
		}

		public void remove() throws IOException {
			keyIter.remove();
		}
	}

	@Override
	public String toString() {
		return super.toString() + ", numTodos = " + numTodos + ", numBytes = " + numBytes + "]";
	}
}
