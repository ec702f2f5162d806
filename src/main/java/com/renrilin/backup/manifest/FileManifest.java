/*
 * Keeps an on-disk manifest of backed-up files. Records sit back to back in the data file, each an
 * 88-byte fixed part (file id, parent id, type, latest version, history pointer, path length)
 * followed by the encrypted path, and a separate history file holds each file's serialized
 * FileHistory. Two B+tree indexes map file id to record position and record (parent id, child id)
 * pairs, so lookups and child listings avoid scanning. When the indexes are cleared or found out
 * of step, the reindex flag makes the next index-using call rebuild them from a full scan. A small
 * stats file persists the counts of live files and of all records; open must run before use, and
 * most public methods synchronize on the manifest.
 */
package com.renrilin.backup.manifest;

import com.renrilin.bplusj.BplusTreeIndexFile;
import com.renrilin.crypto.Blowfish128;
import com.renrilin.crypto.MD5Value;
import com.renrilin.exception.DebugException;
import com.renrilin.exception.DebugRuntimeException;
import com.renrilin.io.CompressionIOException;
import com.renrilin.io.Control;
import com.renrilin.io.ControlException;
import com.renrilin.io.DataFile;
import com.renrilin.io.FileLockException;
import com.renrilin.io.IDataFile;
import com.renrilin.io.IOIterator;
import com.renrilin.io.ProgressControl;
import com.renrilin.io.path.FileId;
import com.renrilin.utils.ByteArray;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.MathUtils;
import com.renrilin.utils.SizedMap;
import com.renrilin.utils.Stopwatch;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

/**
 * Extends DataFile, whose positioned reads and writes hold the records; the overrides below make
 * open, clear, delete, cleanup and length also cover the history, stats and index files.
 */
public class FileManifest extends DataFile {

	private static final Logger log = Logger.getLogger(FileManifest.class.getName());

	/**
	 * Parent-child keys are a 16-byte parent id followed by a 16-byte child id, hence 32 bytes.
	 */
	private static final int PARENT_CHILD_INDEX_KEY_LEN = 32;

	/* ENTRY FIELD SIZE */
	private static final int FILE_ID_SIZE = 16;
	private static final int PARENT_FILE_ID_SIZE = 16;
	private static final int TYPE_SIZE = 1;
	private static final int VERSION_SIZE = 41;
	private static final int FH_DATA_POS_SIZE = 8;
	private static final int FH_DATA_LEN_SIZE = 4;
	private static final int PATH_LEN_SIZE = 2; // short
	/**
	 * With the sizes above the fixed part is 16+16+1+41+8+4+2 = 88 bytes; the encrypted path
	 * follows it, so a record spans 88 bytes plus its path length.
	 */
	public static final int FIXED_PORTION_SIZE = FILE_ID_SIZE + PARENT_FILE_ID_SIZE + TYPE_SIZE + VERSION_SIZE
			+ FH_DATA_POS_SIZE + FH_DATA_LEN_SIZE + PATH_LEN_SIZE;

	/* ENTRY FIELD POSITION */
	private static final int FILE_ID_POS = 0;
	/**
	 * Offsets in the fixed part: parent id at 16, type at 32, version at 33, history position at
	 * 74, history length at 82, path length at 86, path bytes from 88.
	 */
	private static final int PARENT_FILE_ID_POS = FILE_ID_POS + FILE_ID_SIZE;
	private static final int TYPE_POS = PARENT_FILE_ID_POS + PARENT_FILE_ID_SIZE;
	private static final int LATEST_VERSION_POS = TYPE_POS + TYPE_SIZE;
	private static final int FH_DATA_POS_POS = LATEST_VERSION_POS + VERSION_SIZE;
	private static final int FH_DATA_LEN_POS = FH_DATA_POS_POS + FH_DATA_POS_SIZE;
	private static final int PATH_LEN_POS = FH_DATA_LEN_POS + FH_DATA_LEN_SIZE;
	public static final int PATH_POS = PATH_LEN_POS + PATH_LEN_SIZE;

	private static final String CSV_EXT = ".csv";
	public static final String INDEX_EXT = "x";
	public static final String PARENT_CHILD_EXT = "p";
	public static final String STATS_EXT = "s";

	private static final String TMP_COMPACT_EXT = ".compacttmp";
	private static final String SAVE_COMPACT_EXT = ".compactsave";

	/**
	 * Written as the history position of a removed record; any position at or below it makes
	 * saveFileHistory append a fresh history.
	 */
	private static final int NO_FILE_HISTORY_POS = -1;
	/**
	 * Marker child id paired with each parent id to form the first key of that parent's range in
	 * the parent-child index; getChildrenFileIds tests for it and scans forward from it.
	 */
	private static final FileId FIRST_FILE_ID = new FileId(new byte[] { (byte) 0x80, (byte) 0x80, (byte) 0x80,
			(byte) 0x80, (byte) 0x80, (byte) 0x80, (byte) 0x80, (byte) 0x80, (byte) 0x80, (byte) 0x80, (byte) 0x80,
			(byte) 0x80, (byte) 0x80, (byte) 0x80, (byte) 0x80, (byte) 0x80 });

	private final FMFStatsFile statsFile;
	private final DataFile historyDataFile;
	private final BplusTreeIndexFile fileIdIndex;
	private final BplusTreeIndexFile parentChildIndex;
	/**
	 * Set whenever the indexes are cleared or found out of step with the data; buildIndexes clears
	 * it only after a complete rebuild.
	 */
	private boolean reindex;
	/**
	 * Time of the last commit request, read and updated by shouldCommit; starting at 0 makes the
	 * first check commit.
	 */
	private long lastCommitTs;
	private IFileManifestModifiedHandler handler;
	/**
	 * While true, writes skip index updates and getPosition reports every id as absent; compact
	 * sets it on its temporary manifest.
	 */
	private boolean indexesDisabled;

	/**
	 * Reused for each record write and grown in writeEntry when a path exceeds the 2048 spare
	 * bytes; sharing it relies on callers holding the manifest's monitor.
	 */
	private ByteBuffer writeBuf = ByteBuffer.allocate(PATH_POS + 2048);
	/**
	 * Holds only the 88-byte fixed part; getFixedPortionOfBackupFileAtPosition refills and returns
	 * it, so a caller must finish with it before the next read.
	 */
	private ByteBuffer fixedBuf = ByteBuffer.allocate(PATH_POS); // fixed length portion of the fmf entry

	/**
	 * Derives the stats and index file names by appending "s", "x" and "p" to the manifest path;
	 * nothing is opened until open().
	 */
	public FileManifest(String path, String historyPath) throws FileNotFoundException, IOException {
		super(path);
		this.statsFile = new FMFStatsFile(path + STATS_EXT);
		this.historyDataFile = new DataFile(historyPath);
		this.fileIdIndex = new BplusTreeIndexFile(path + INDEX_EXT, FILE_ID_SIZE);
		this.parentChildIndex = new BplusTreeIndexFile(path + PARENT_CHILD_EXT, PARENT_CHILD_INDEX_KEY_LEN);
	}

	public void setModifiedHandler(IFileManifestModifiedHandler handler) {
		this.handler = handler;
	}

	// **********************************************
	// * DataFile overrides
	// **********************************************

	@Override
	public final synchronized FileManifest open() throws FileNotFoundException, FileLockException, IOException {
		// The data and history files are opened before the index checks because those checks call
		// length(), and the stats come last so initStats can scan the opened data.
		if (!isOpen()) {
			super.open();
			statsFile.open();
			historyDataFile.open();
			openFileIdIndex();
			openParentChildIndex();
			initStats(false);
		}
		return this;
	}

	/*
	 * Optionally resets the stats, then recalculates them from the data when they look invalid.
	 */
	final synchronized void initStats(boolean clear) throws IOException {
		// Zeroing both persisted counts forces the recalculation below whenever there is data.
		if (clear) {
			statsFile.setStats(0, 0);
		}

		if (getDataSize() > 0) { // only need to bother with calc if actually have data
			FMFStats fmfStats = statsFile.getStats();
			// A zero or negative count while data exists is taken as missing stats, so both are
			// recomputed by a full scan; e.g. stored stats (0, 0) over 500 bytes of data trigger
			// calcStats.
			if (fmfStats.numSavedFiles <= 0 || fmfStats.numEntries <= 0) {
				FMFStats calcStats = calcStats();
				statsFile.setStats(calcStats.numSavedFiles, calcStats.numEntries);
			}
		}
	}

	/**
	 * An index that fails to open is cleared. It is then checked against length(), which here also
	 * counts the history file: keys over no data clear both indexes, and data with an empty index
	 * marks a rebuild.
	 */
	private final void openFileIdIndex() throws IOException {
		try {
			this.fileIdIndex.open();
		} catch (Exception e) {
			log.warning("Exception while opening FMF.FileId index! Clearing indexes..." + this + ", " + e);
			clearIndexes();
		}
		if (length() == 0 && this.fileIdIndex.firstKey() != null) {
			log.info("File is empty but the FMF.FileId index has a key! Clearing indexes..." + this);
			clearIndexes();
		} else if (length() > 0 && this.fileIdIndex.firstKey() == null) {
			log.finer("File has length but no FMF.FileId first key, re-build indexes! " + this);
			this.reindex = true;
		}
	}

	/**
	 * Same checks as openFileIdIndex, plus a first key whose length is not 32 is treated as
	 * corruption and clears both indexes.
	 */
	private final void openParentChildIndex() throws IOException {
		try {
			this.parentChildIndex.open();
			ByteArray firstKey = this.parentChildIndex.firstKey();
			if (firstKey != null && firstKey.length() != PARENT_CHILD_INDEX_KEY_LEN) {
				throw new Exception("Corrupt parent/child map!");
			}
		} catch (Exception e) {
			log.warning("Exception while opening FMF.Parent-Child index! Clearing indexes..." + this + ", " + e);
			clearIndexes();
		}
		if (length() == 0 && this.parentChildIndex.firstKey() != null) {
			log.info("File is empty but the FMF.Parent-Child index has a key! Clearing indexes..." + this);
			clearIndexes();
		} else if (length() > 0 && this.parentChildIndex.firstKey() == null) {
			log.finer("File has length but no FMF.Parent-Child first key, re-build indexes! " + this);
			this.reindex = true;
		}
	}

	@Override
	protected final void cleanup() {
		// After the base cleanup, the history file, both indexes and the stats file are closed
		// too.
		super.cleanup();
		this.historyDataFile.close();
		this.fileIdIndex.close();
		this.parentChildIndex.close();
		this.statsFile.close();
	}

	@Override
	public final synchronized void clear() throws IOException {
		// Empties data, stats, history and indexes before notifying the handler; the reindex flag
		// left by clearIndexes is harmless because an empty file rebuilds to nothing.
		super.clear();
		statsFile.clear();
		this.historyDataFile.clear();
		clearIndexes();
		if (handler != null) {
			handler.fileManifestCleared();
		}
	}

	@Override
	public final boolean delete() {
		// Each result is held in its own variable so all four delete calls run even when an
		// earlier one fails.
		boolean f = super.delete();
		boolean h = this.historyDataFile.delete();
		boolean i = deleteIndexes();
		boolean s = this.statsFile.delete();
		return f && h && i && s;
	}

	@Override
	public long length() {
		// Reports the combined size of the manifest and history files; the index checks in open
		// compare against this sum.
		return super.length() + this.historyDataFile.length();
	}

	// **********************************************
	// * Index management
	// **********************************************

	/*
	 * Commits both indexes; failures are only logged.
	 */
	public final synchronized void commit() {
		// Each index is committed in its own try, so a failure on the first does not skip the
		// second; failures are logged and not rethrown.
		try {
			this.fileIdIndex.commit();
		} catch (IOException e) {
			DebugException d = new DebugException("Exception committing FileIdIndex " + e + ", " + this, e);
			log.log(Level.WARNING, d.getMessage(), d);
		}
		try {
			this.parentChildIndex.commit();
		} catch (IOException e) {
			DebugException d = new DebugException("Exception committing ParentChildIndex " + e + ", " + this, e);
			log.log(Level.WARNING, d.getMessage(), d);
		}
	}

	public final synchronized void clearIndexes() throws IOException {
		// Setting the flag makes the next index-using call rebuild from the data, unless indexes
		// are disabled.
		this.reindex = true; // mark that we need to re-build the maps
		this.fileIdIndex.clear();
		this.parentChildIndex.clear();
	}

	private final boolean deleteIndexes() {
		return this.fileIdIndex.delete() && this.parentChildIndex.delete();
	}

	public final synchronized void disableIndexes() throws IOException {
		// Clears first so no stale keys remain once maintenance stops.
		clearIndexes();
		this.indexesDisabled = true;
	}

	public final synchronized void enableIndexes() throws IOException {
		// The reindex flag set by clearIndexes makes the next lookup rebuild both indexes from the
		// records written while they were disabled.
		clearIndexes();
		this.indexesDisabled = false; // re-enable indexes
	}

	// **********************************************
	// * File save support
	// **********************************************

	public final synchronized void saveSecureBackupFileVersionForTesting(SecureFileVersion svf) throws IOException {
		// With no history, only the record is written and it keeps its existing or placeholder
		// history pointer.
		saveSecureBackupFileVersionAndFileHistory(svf, null);
	}

	public final synchronized void saveSecureBackupFileVersionAndFileHistory(SecureFileVersion svf, FileHistory fileHistory)
			throws IOException {
		// An existing record keeps its position; a new one takes the current data size, so new
		// records always go at the end.
		boolean newFile = false;
		FileManifestEntry entry = getEntryFromExisting(svf);
		if (entry == null) {
			newFile = true;
			long position = getDataSize();
			entry = newFileManifestEntry(position, svf);
		}
		// fileHistory may be null here, in which case writeEntry writes no history.
		writeEntry(entry, newFile, fileHistory);
	}

	/**
	 * @return true if the FMF entry was new.
	 */
	public final synchronized boolean saveSecureBackupFileVersionData(SecureFileVersion svf, VersionData versionData)
			throws IOException {
		// Loads the stored history of an existing record or starts an empty one for a new record,
		// appends the new version data, then writes history and record together.
		FileHistory fileHistory = null;

		boolean newFile;
		FileManifestEntry entry = getEntryFromExisting(svf);
		if (entry != null) {
			newFile = false;
			// getFileHistory can remove the record and throw FileManifestEntryRemovedException
			// when the stored history cannot be read or the pointer is invalid.
			fileHistory = getFileHistory(entry.getFileHistoryPointer());
		} else {
			newFile = true;
			long position = getDataSize();
			entry = newFileManifestEntry(position, svf);
		}

		// Only a new record reaches this point without a history, since the pointer overload of
		// getFileHistory either returns one or throws.
		if (fileHistory == null) {
			fileHistory = new FileHistory(svf.getFileId());
		}

		// A null versionData stands for a deletion: a deleted-version entry is added instead,
		// reusing the handler id of the last version when there is one and 4 otherwise.
		if (versionData == null) {
			Version v = svf.getVersion();
			assert (v.isDeleted());
			short handlerId = 4;
			VersionData vd = fileHistory.getLastVersionData();
			if (vd != null) {
				// use same handler id as previous version if available
				handlerId = vd.getHandlerId(); 
			}
			versionData = fileHistory.addDeletedVersionData(v, handlerId);
		} else {
			fileHistory.addVersionData(versionData);
		}
		// writeEntry later rejects the save when the record's version timestamp differs from the
		// history's last version.
		assert (ByteArray.equals(svf.getVersion().toVersionBytes(), versionData.toVersionBytes()));

		writeEntry(entry, newFile, fileHistory);
		return newFile;
	}

	public final synchronized void updateMetadata(FileId fileId, long metadataBlockNumber, long sourceLastModified)
			throws IOException {
		// A missing record, or a history with no versions, leaves everything unchanged without any
		// error.
		FileManifestEntry entry = getEntry(fileId);
		if (entry == null) {
			return;
		}
		FileHistory fileHistory = getFileHistory(entry.getFileHistoryPointer());
		VersionData versionData = fileHistory.getLastVersionData();
		if (versionData == null) {
			return;
		}
		versionData.setMetadataBlockNumber(metadataBlockNumber);
		versionData.setSourceLastModified(sourceLastModified);
		// fix up the in-memory object too
		entry.secureFileVersion.getVersion().setSourceLastModified(sourceLastModified);
		// Rewritten at the same position with newFile false, so stats and indexes are untouched.
		writeEntry(entry, false, fileHistory);
	}

	/*
	 * Either: 1) efficiently retrieves the manifest entry w/ updated secureFileVersion for an existing entry to write, 2)
	 * determines the position of a brand new one to insert, or 3) wipes out the index for an (corrupt) entry thought to
	 * be new but isn't.
	 */
	private final FileManifestEntry getEntryFromExisting(SecureFileVersion svf) throws IOException {
		SecureBackupFile backupFile = svf.getBackupFile();
		FileId fileId = backupFile.getFileId();

		// check for an existing entry
		FileManifestEntry existingEntry = getEntry(fileId);
		if (existingEntry != null) {
			// existing entry, simply share the latest svf
			FileId foundFileId = existingEntry.getFileId();
			if (!fileId.equals(foundFileId)) {
				// abort, indexes are bad.
				clearIndexes(); // need to clear so we don't continue store a bogus entry
				throw new IOException("Unexpected fileId found when writing an existing backup file!  Indexes cleared! - svf="
						+ svf + ", existingEntry=" + existingEntry + ", " + this);
			} else {
				// Records are rewritten in place, so a different path length would overrun or
				// leave a gap before the next record; such a record is blanked and the caller
				// appends a fresh one instead.
				short existingPathLen = existingEntry.getPathLen();
				short newPathLen = (short) backupFile.getEncPathBytes().length;
				if (existingPathLen != newPathLen) {
					log
							.warning("New path bytes length is different than existing!  Removing FMF entry and adding a new one " + svf
									+ ", " + this);
					removeSecureBackupFile(fileId);
					// Commits the index removals before the caller adds the replacement at the end
					// of the data.
					commit();
					existingEntry = null;
				} else {
					// The record keeps its position and history pointer but will be written with
					// the new path and version.
					existingEntry.secureFileVersion = svf; // update to new info
				}
			}
		}
		return existingEntry;
	}

	/**
	 * Writes the history first, then the record that points at it; a new record also bumps both
	 * stat counts and gains index keys. A timestamp mismatch between the record's version and the
	 * history's last version throws before anything is written.
	 */
	private final void writeEntry(FileManifestEntry entry, boolean newFile, FileHistory fileHistory) throws IOException {
		SecureBackupFile backupFile = entry.secureFileVersion.getBackupFile();
		Version version = entry.secureFileVersion.getVersion();
		FileId fileId = backupFile.getFileId();
		FileHistoryPointer fhPointer = entry.fileHistoryPointer;

		// write file history and update file history pointer in the manifest
		if (fileHistory != null) {
			Version fhLastVersion = fileHistory.getLastVersionData();
			if (version == null || fhLastVersion == null || version.getTimestamp() != fhLastVersion.getTimestamp()) {
				throw new DebugRuntimeException("Inconsistent last Versions! Skipping save...entry=" + entry + ", fhLastVersion="
						+ fhLastVersion);
			}

			// The returned pointer either reuses the previous history slot or points at the old
			// end of the history file.
			fhPointer = saveFileHistory(fileId, fileHistory, fhPointer);
		}
		// else, won't write out a history entry, simply reference the existing one

		// create pathBytes
		byte[] encryptedBytes = backupFile.getEncPathBytes();
		// The path length is stored as a signed short, so at most 32767 path bytes can be encoded.
		if (encryptedBytes.length > Short.MAX_VALUE) {
			throw new DebugRuntimeException("writeEntry(): ENC PATHLEN TOO LONG! encryptedBytes.length="
					+ encryptedBytes.length + ", " + entry + "," + this);
		}
		short pathLen = (short) encryptedBytes.length;

		writeBuf.clear();

		// ensure write buf is sized enough
		int lenNeeded = PATH_POS + pathLen;
		// Example: a 3000-byte path needs 88 + 3000 = 3088 bytes, above the initial 2136, so a
		// larger buffer replaces it and is kept for later writes.
		if (lenNeeded > writeBuf.capacity()) {
			writeBuf = ByteBuffer.allocate(lenNeeded);
		}

		// write record
		FileId parentFileId = backupFile.getParentFileId();
		assert (!fileId.equals(parentFileId));

		// Field order must match the offsets above and the reads in getEntryAtPosition.
		writeBuf.put(fileId.array());
		writeBuf.put(parentFileId.array());
		writeBuf.put(backupFile.getFileType());
		// The version occupies the 41 bytes between offsets 33 and 74; later fields only line up
		// if it writes exactly that many.
		version.toVersionBytes(writeBuf);
		writeBuf.putLong(fhPointer.getFhPosition());
		writeBuf.putInt(fhPointer.getFhLength());
		writeBuf.putShort(pathLen);
		writeBuf.put(encryptedBytes);

		writeBuf.flip();
		super.write(writeBuf, entry.position);

		// Stats and index keys change only for a new record; a rewrite keeps its position, so
		// existing index values stay valid.
		if (newFile) {
			this.statsFile.adjustStats(1, 1); // inc for new file
			if (!this.indexesDisabled) {
				// A pending rebuild runs here and already picks up the record just written, so the
				// set calls below repeat keys it added.
				buildIndexes();
				// One commit decision covers both index updates, so both request a commit or
				// neither does.
				boolean commit = shouldCommit();
				this.fileIdIndex.set(backupFile.getFileId(), entry.position, commit);
				addParentChildIndex(backupFile.getFileId(), backupFile.getParentFileId(), commit);
			}
		}
	}

	private FileManifestEntry newFileManifestEntry(long position, SecureFileVersion sfv) {
		return new FileManifestEntry(position, sfv, new FileHistoryPointer(sfv.getFileId()));
	}

	/**
	 * Returns true at most once per 2000 ms: after a commit at 10,000 ms a call at 11,500 returns
	 * false and one at 12,001 returns true and records 12,001. Uncommitted changes wait for a
	 * later commit.
	 */
	private final boolean shouldCommit() {
		long now = System.currentTimeMillis();
		if (now - this.lastCommitTs > 2000) { // once every 2 seconds
			this.lastCommitTs = now;
			return true;
		}
		return false;
	}

	/**
	 * @return positive position if there, -1 if not there
	 */
	public final synchronized long getPosition(FileId fileId) throws IOException {
		// With indexes disabled every id reads as absent, which makes saves append rather than
		// update.
		if (!this.indexesDisabled) {
			buildIndexes();
			return this.fileIdIndex.getPosition(fileId);
		}
		return -1;
	}

	public final synchronized boolean removeSecureBackupFile(FileId fileId) throws IOException {
		// Blanks the record rather than deleting it: its id becomes the removed marker and its
		// history pointer becomes -1 and 0, so the slot stays in the data until compact.
		// numEntries is unchanged because the record still occupies space.
		boolean removed = false;

		long position = getPosition(fileId);

		if (position > -1) {
			ByteBuffer fixedBuf = getFixedPortionOfBackupFileAtPosition(position);

			// The fixed part is consumed in order, file id and then parent id, matching offsets 0
			// and 16.
			FileId foundFileId = new FileId(MD5Value.getMD5Bytes(fixedBuf));
			if (fileId.equals(foundFileId)) {
				// remove parent-child relation
				FileId parentFileId = new FileId(MD5Value.getMD5Bytes(fixedBuf));
				buildIndexes();
				// Only the child key is dropped; the parent's marker key stays, so
				// getChildrenFileIds can return an empty list for that parent.
				this.parentChildIndex.removeKey(new ByteArray(parentFileId, fileId));
				this.fileIdIndex.removeKey(fileId);

				// remove from file manifest (ie: rewrite)
				fixedBuf.position(FILE_ID_POS);
				fixedBuf.put(IBackupFile.REMOVED_FILE_ID.array());

				// reset the history pointer
				fixedBuf.position(FH_DATA_POS_POS);
				fixedBuf.putLong(NO_FILE_HISTORY_POS); // fhPosition
				fixedBuf.position(FH_DATA_LEN_POS);
				fixedBuf.putInt(0); // fhLength

				// The whole 88-byte fixed part goes back, path length included, so the record
				// still spans the same bytes and the next record's offset is unchanged.
				fixedBuf.rewind();
				super.write(fixedBuf, position);
				removed = true;
				this.statsFile.adjustStats(-1, 0);
			} else {
				// corrupt entry or index
				DebugException e = new DebugException(
						"Unexpected fileId found when removing a backup file! - fileId=" + fileId + ", position="
								+ position + ", foundFileId=" + foundFileId + ", " + this);
				// A mismatch means the index points at another record; it is only logged and
				// nothing is removed.
				log.log(Level.WARNING, "Exception removing backupFile! " + e, e);
			}
		}
		return removed;
	}

	public final synchronized boolean contains(FileId fileId) throws IOException {
		long position = getPosition(fileId);
		return position > -1;
	}

	public final synchronized SecureFileVersion getSecureBackupFileVersion(FileId fileId) throws IOException {
		// The record found through the index must carry the requested id; a mismatch clears the
		// indexes and returns null, so the next lookup triggers a rebuild.
		long position = getPosition(fileId);
		if (position > -1) {
			FileManifestEntry entry = getEntryAtPositionFromIndex(position);
			SecureFileVersion sfv = entry.secureFileVersion;
			if (!sfv.getFileId().equals(fileId)) {
				// indexes are bad...
				clearIndexes();

				DebugException d = new DebugException("File Ids DO NOT MATCH, clearing indexes! requested=" + fileId
						+ ", found= " + sfv + ", " + this);
				log.log(Level.WARNING, d.getMessage(), d);

				return null;
			} else {
				return sfv;
			}
		}
		return null;
	}

	public final synchronized List<SecureFileVersion> getChildren(FileId fileId) throws IOException {
		// Returns null when the parent has no marker key; children whose lookup returns null are
		// left out, so the result can be shorter than the id list or empty.
		Collection<FileId> childIds = getChildrenFileIds(fileId);
		if (childIds != null && childIds.size() > 0) {
			List<SecureFileVersion> children = new ArrayList<SecureFileVersion>(childIds.size());
			for (FileId childId : childIds) {
				SecureFileVersion child = getSecureBackupFileVersion(childId);
				if (child != null) {
					children.add(child);
				}
			}
			return children;
		} else {
			return null;
		}
	}

	public final synchronized List<FileId> getChildrenFileIds(FileId parentFileId) throws IOException {
		buildIndexes();

		// The scan takes the marker to sort before every real child of the same parent, then
		// visits each following key until the parent prefix changes.
		ByteArray key = new ByteArray(parentFileId, FIRST_FILE_ID); // parent + first (marker) key
		if (this.parentChildIndex.containsKey(key)) {
			List<FileId> children = new ArrayList<FileId>();
			while ((key = this.parentChildIndex.nextKey(key)) != null && key.startsWith(parentFileId)) {
				// Bytes 16 to 31 of a key are the child id.
				FileId childFileId = new FileId(key.subArray(PARENT_FILE_ID_SIZE, FILE_ID_SIZE));
				children.add(childFileId);
			}
			return children;
		} else {
			return null;
		}
	}

	public final synchronized String getSecureComparePath(SecureBackupFile backupFile) throws InvalidFileIdException,
			IOException {
		return getSecureComparePath(backupFile, null, null);
	}

	/**
	 * Returns a "secure" path used for sorting (root to leaf folders) and comparing (both files and folders). Builds the
	 * indexes if needed.
	 */
	public final synchronized String getSecureComparePath(SecureBackupFile backupFile, SizedMap<FileId, String> cache,
			List<FileId> fileIds) throws InvalidFileIdException, IOException {
		String comparePath;
		buildIndexes();

		if (fileIds != null) // caution: this will clear the list
			fileIds.clear();

		FileId fileId = backupFile.getFileId();
		FileId parentFileId = backupFile.getParentFileId();
		String parentPath;

		// The walk starts at the parent, so fileIds receives the parent first and then each
		// ancestor up to the root.
		parentPath = getSecureComparePath(parentFileId, backupFile.getFileType(), cache, fileIds);
		// Example: a file F whose parent P sits directly under the root gets "P/F", or "P/F/" if
		// it is a directory.
		comparePath = parentPath + fileId;
		if (backupFile.isDirectory()) {
			comparePath += "/";
		}
		return comparePath;
	}

	/*
	 * Walks up the parent file ids until reaching the root or a cache hit, building the path on the way back down.
	 */
	private String getSecureComparePath(FileId fileId, byte fileType, SizedMap<FileId, String> cache,
			List<FileId> fileIds) throws InvalidFileIdException, IOException {
		if (fileIds != null)
			fileIds.add(fileId);

		// The root contributes an empty string, so each path begins at the first folder below the
		// root.
		String comparePath = "";
		if (!FileId.ROOT_ID.equals(fileId)) {
			// A cached value is the path of this id's parent, without the id itself.
			String parentPath = cache != null ? cache.get(fileId) : null;
			if (parentPath == null) {
				FileId parentFileId = getParentFileId(fileId);
				if (parentFileId != null) {
					if (fileId.equals(parentFileId)) {
						throw new InvalidFileIdException("File id matches parent file id! fileId=" + fileId + ", parentFileId="
								+ parentFileId + ", fileType=" + fileType);
					}
					// The parent is given type 1 unless the child's type is 2 or 3, in which case
					// it gets 0; only paths for type 1 are cached below.
					byte parentType = fileType != 3 && fileType != 2 ? (byte) 1 : (byte) 0;
					parentPath = getSecureComparePath(parentFileId, parentType, cache, fileIds);
					if (cache != null && fileType == 1) {
						cache.put(fileId, parentPath);
					}
				} else { // couldn't find the parent in the fmf
					// An id with no record ends the walk as if its parent were the root.
					parentPath = "";
				}
			}
			// Each level adds its id and a slash, e.g. the chain root, A, B yields "A/B/".
			comparePath = parentPath + fileId + "/";
		}

		return comparePath;
	}

	/**
	 * Reads only the fixed part; returns null when the id is not indexed or the record at that
	 * position carries another id.
	 */
	private final FileId getParentFileId(FileId fileId) throws IOException {
		FileId parentFileId = null;

		// get fileId for file (duplicate of getEntry)
		long position = getPosition(fileId);
		if (position > -1) {
			ByteBuffer fixedBuf = getFixedPortionOfBackupFileAtPosition(position);
			FileId tmpFileId = new FileId(MD5Value.getMD5Bytes(fixedBuf));
			if (tmpFileId.equals(fileId)) {
				parentFileId = new FileId(MD5Value.getMD5Bytes(fixedBuf));
			} else {
				log.warning("getParentFileId(): FileId does not match! fileId=" + fileId + ", tmpFileId=" + tmpFileId);
			}
		}
		return parentFileId;
	}

	public final synchronized FileManifestEntry getEntry(FileId fileId) throws IOException {
		FileManifestEntry entry = null;
		// Any index lookup here may first trigger a full rebuild.
		long position = getPosition(fileId);
		if (position > -1) {
			entry = getEntryAtPositionFromIndex(position);
		}
		// if null, entry was removed or not found, check caller for null
		return entry;
	}

	/**
	 * A negative path length means the index pointed at bytes that are not a record start, so the
	 * indexes are cleared before the runtime exception.
	 */
	private final FileManifestEntry getEntryAtPositionFromIndex(long position) throws IOException {
		try {
			return getEntryAtPosition(position);
		} catch (NegativePathLengthException e) {
			clearIndexes(); // Can't throw a checked exception so clear indexes and throw a runtime exception.
			throw new DebugRuntimeException("Unexpected Exception getting entry from index pos=" + position
					+ ". FMF INDEXES CLEARED! " + this + ", " + e, e);
		}
	}

	/**
	 * Decodes the fixed part field by field in write order, then reads pathLen bytes of encrypted
	 * path starting 88 bytes into the record.
	 */
	private final FileManifestEntry getEntryAtPosition(long position) throws IOException, NegativePathLengthException {
		ByteBuffer fixedBuf = getFixedPortionOfBackupFileAtPosition(position);
		FileId fileId = new FileId(MD5Value.getMD5Bytes(fixedBuf));
		FileId parentFileId = new FileId(MD5Value.getMD5Bytes(fixedBuf));
		byte type = fixedBuf.get();
		Version version = new Version(fixedBuf);

		long fhPosition = fixedBuf.getLong(); // advances position of buffer
		int fhLength = fixedBuf.getInt();

		short pathLen = fixedBuf.getShort();
		// A negative value signals a misaligned read; callers decide whether to clear the indexes
		// or the whole manifest.
		if (pathLen < 0) {
			throw new NegativePathLengthException("getEntryAtPosition(): NEGATIVE pathLen=" + pathLen);
		}
		byte[] encPathBytes = new byte[pathLen];
		super.get(encPathBytes, position + PATH_POS);

		SecureBackupFile bf = new SecureBackupFile(fileId, parentFileId, type, encPathBytes);
		SecureFileVersion fv = new SecureFileVersion(bf, version);

		FileHistoryPointer pointer = new FileHistoryPointer(fileId, fhPosition, fhLength);
		return new FileManifestEntry(position, fv, pointer);
	}

	/*
	 * Returns a ByteBuffer with the fixed portion of a backup file at position.
	 */
	private final ByteBuffer getFixedPortionOfBackupFileAtPosition(long position) throws IOException {
		// With capacity 88 the read fills at most one fixed part; flip leaves exactly the count
		// actually read.
		fixedBuf.clear();
		super.get(fixedBuf, position);
		fixedBuf.flip();

		// Fewer than 88 bytes means the last record was cut off, so the data is truncated back to
		// its start and the indexes are cleared for a rebuild.
		if (fixedBuf.remaining() != PATH_POS) {
			clearIndexes();
			String thisBefore = "" + this;
			truncate(position);
			throw new IOException("INCOMPLETE BACKUP FILE RECORD...Indexes cleared. Truncated to position=" + position
					+ ", fixedBuf=" + fixedBuf + ", thisBefore=" + thisBefore + ", this after truncate: " + this);
		}

		return fixedBuf;
	}

	private final FileHistoryPointer saveFileHistory(FileId fileId, FileHistory fileHistory,
			FileHistoryPointer prevFhPointer) throws IOException {
		DataFile hdf = this.historyDataFile;
		ByteBuffer fhBytes = fileHistory.toBytes();

		int length = fhBytes.remaining();
		long position;

		// check if file history needs to be appended
		if (prevFhPointer == null || prevFhPointer.fhPosition <= NO_FILE_HISTORY_POS || prevFhPointer.fhLength < length) {
			// history doesn't exist or won't fit the allocated space
			position = hdf.getDataSize();
		} else {
			// re-use existing data space
			position = prevFhPointer.fhPosition;
		}
		hdf.write(fhBytes, position);

		return new FileHistoryPointer(fileId, position, length);
	}

	/**
	 * Locates one serialized history in the history file by byte position and length; position -1
	 * means no history yet.
	 */
	public final static class FileHistoryPointer {
		private final FileId fileId;
		private long fhPosition = -1;
		private final int fhLength;

		/**
		 * Leaves position -1 and length 0, so saveFileHistory appends the first history.
		 */
		public FileHistoryPointer(FileId fileId) {
			this.fileId = fileId;
			this.fhLength = 0;
		}

		public FileHistoryPointer(FileId fileId, long fhPosition, int fhLength) {
			this.fileId = fileId;
			this.fhPosition = fhPosition;
			this.fhLength = fhLength;
		}

		public final FileId getFileId() {
			return fileId;
		}

		public final boolean hasHistory() {
			return this.fhPosition > -1;
		}

		public final long getFhPosition() {
			return fhPosition;
		}

		public final int getFhLength() {
			return fhLength;
		}

		@Override
		public final String toString() {
			StringBuilder b = new StringBuilder();
			b.append("FHP[");
			b.append("fileId = ").append(fileId);
			b.append(", fhPosition = ").append(fhPosition);
			b.append(", fhLength = ").append(fhLength);
			b.append("]");
			return b.toString();
		}
	}

	public final synchronized FileHistory getFileHistory(FileId fileId) throws FileManifestEntryRemovedException,
			IOException {
		// Returns an empty history when the id is not indexed or has no stored history; reading a
		// stored one can remove the record as in the pointer overload.
		FileHistoryPointer pointer = getFileHistoryPointer(fileId);
		if (pointer != null && pointer.hasHistory()) {
			return getFileHistory(pointer);
		} else {
			return new FileHistory(fileId);
		}
	}

	public final synchronized FileHistory getFileHistory(FileHistoryPointer pointer)
			throws FileManifestEntryRemovedException, IOException {
		try {
			long fhPosition = pointer.getFhPosition();
			int fhLen = pointer.getFhLength();
			// expecting position & length to be positive numbers at this point.
			if (fhPosition < 0 || fhLen < 1) {
				throw new DebugException("INVALID File history pointer=" + pointer); // corrupt index
			}

			byte[] fhBytes = this.historyDataFile.getBytes(fhLen, fhPosition);
			try {
				return new FileHistory(fhBytes);
			} catch (CompressionIOException e) {
				// can happen if previously added file history is corrupt.
				throw new Exception(e);
			}
		} catch (IOException e) {
			// I/O errors pass through unchanged; any other failure, including a history that
			// cannot be decompressed, falls to the handler below.
			throw e; // don't catch io exception
		} catch (Throwable e) {
			// if anything goes wrong, extract and remove the fmf entry to be resilient and self-healing .
			log.warning("Exception getting file history! Remove entry. pointer=" + pointer + ", e=" + e + ", " + this);

			FileId fileId = pointer.getFileId();
			try {
				// The handler is notified of the removal even when removeSecureBackupFile throws.
				removeSecureBackupFile(fileId);
			} finally {
				if (this.handler != null) {
					this.handler.fileManifestEntryRemoved(fileId);
				}
			}

			// This exception extends IOException, so callers catching IOException see it too;
			// compact catches it to skip the record.
			throw new FileManifestEntryRemovedException("Exception getting file history...FMF entry removed - fileId=" + fileId
					+ ", " + e + ", " + this, e);
		}
	}

	public final synchronized VersionHistory getVersionHistory(FileId fileId) throws FileManifestEntryRemovedException,
			IOException {
		try {
			FileHistoryPointer pointer = getFileHistoryPointer(fileId);
			if (pointer == null || !pointer.hasHistory()) {
				return null;
			}
			byte[] fhBytes = this.historyDataFile.getBytes(pointer.getFhLength(), pointer.getFhPosition());
			try {
				return new VersionHistory(fhBytes);
			} catch (CompressionIOException e) {
				// can happen if previously added file history is corrupt.
				throw new Exception(e);
			}
		} catch (IOException e) {
			throw e; // don't catch io exception
		} catch (Throwable e) {
			// if anything goes wrong, extract and remove the fmf entry to be resilient and self-healing .
			try {
				removeSecureBackupFile(fileId);
			} finally {
				if (this.handler != null) {
					this.handler.fileManifestEntryRemoved(fileId);
				}
			}

			throw new FileManifestEntryRemovedException(
					"Exception getting version history...FMF entry removed - fileId=" + fileId + ", " + e + ", " + this, e);
		}
	}

	public final synchronized IOIterator<FileId> fileIdIterator() throws IOException {
		// Walks the file id index in key order, so only live records appear; hasNext and next each
		// lock the manifest separately, so writes between calls can change what remains.
		buildIndexes();
		return new FileIdIterator(this.fileIdIndex.keyIterator());
	}

	public final class FileIdIterator implements IOIterator<FileId> {

		private final IOIterator<ByteArray> keyIter;

		public FileIdIterator(IOIterator<ByteArray> keyIter) {
			this.keyIter = keyIter;
		}

		public final boolean hasNext() throws IOException {
			boolean hasNext;
			synchronized (FileManifest.this) {
				hasNext = this.keyIter.hasNext();
			}
			return hasNext;
		}

		public final FileId next() throws IOException {
			FileId id;
			synchronized (FileManifest.this) {
				ByteArray key = this.keyIter.next();
				id = new FileId(key.array());
			}
			return id;
		}

		public final void remove() throws IOException {
			throw new UnsupportedOperationException("FileIdIterator.remove() is NOT supported! " + FileManifest.this);
		}
	}

	public final IOIterator<FileManifestEntry> fileManifestEntryIterator() throws IOException {
		return fileManifestEntryIterator(false);
	}

	/**
	 * Scans the data file itself, not the indexes, so it works with indexes disabled and can yield
	 * removed records.
	 */
	public final IOIterator<FileManifestEntry> fileManifestEntryIterator(boolean includeRemoved) throws IOException {
		return new FileManifestEntryIterator(includeRemoved);
	}

	public final class FileManifestEntryIterator implements IOIterator<FileManifestEntry> {

		private boolean includeRemoved;
		/**
		 * Byte offset of the next record to decode, starting at 0.
		 */
		private long position;
		private FileManifestEntry entry;

		public FileManifestEntryIterator(boolean includeRemoved) {
			this.includeRemoved = includeRemoved;
		}

		/**
		 * Decodes records until one passes the removed filter or the data ends, holding it for
		 * next(), which only returns it; hasNext must therefore be called before each next. The
		 * data size is read on every loop, so records appended during iteration are visited.
		 */
		public final boolean hasNext() throws IOException {
			boolean hasNext;
			synchronized (FileManifest.this) {
				this.entry = null;
				try {
					while (this.entry == null && this.position < getDataSize()) {
						this.entry = getEntryAtPosition(this.position); // progress cursor
						this.position = this.entry.getNextEntryPosition();
						if (!this.includeRemoved && this.entry.isRemoved()) {
							this.entry = null;
						}
					}
				} catch (NegativePathLengthException e) {
					// A negative path length means the cursor lost record alignment, so the whole
					// manifest is cleared.
					FileManifest.this.clear(); // Can't throw a checked exception so clear the FMF.
					throw new DebugRuntimeException("NegativePathLengthException getting entry at pos=" + this.position
							+ ". FMF CLEARED! " + this + ", " + e, e);
				} catch (IOException e) {
					this.entry = null;
					throw e;
				}
				hasNext = this.entry != null;
			}
			return hasNext;
		}

		public final FileManifestEntry next() {
			FileManifestEntry entry;
			synchronized (FileManifest.this) {
				entry = this.entry;
			}
			return entry;
		}

		public final void remove() {
			throw new UnsupportedOperationException("FileManifestEntryIterator.remove() is NOT supported! "
					+ FileManifest.this);
		}
	}

	public final synchronized Collection<FileVersion> getFileVersionsBySourcePath(String regex, boolean fileNameOnly,
			Blowfish128 cipher) throws IOException {
		buildIndexes();
		List<FileVersion> matches = new ArrayList<FileVersion>();
		Pattern pattern = Pattern.compile(regex);
		IOIterator<FileManifestEntry> iterator = fileManifestEntryIterator();
		while (iterator.hasNext()) {
			FileManifestEntry entry = iterator.next();
			FileVersion fileVersion = new FileVersion(entry.secureFileVersion.getBackupFile().toBackupFile(cipher), entry.secureFileVersion.getVersion());
			BackupFile backupFile = fileVersion.getBackupFile();
			if (!backupFile.isResourceFile()) {
				String input = fileNameOnly ? backupFile.getName() : backupFile.getSourcePath();
				if (pattern.matcher(input).matches()) {
					matches.add(fileVersion);
				}
			}
		}
		return matches;
	}

	public final synchronized int getNumEntries() {
		// Reads the cached count, without scanning.
		return this.statsFile.getStats().numEntries;
	}

	public final synchronized int getNumSavedFiles() {
		return this.statsFile.getStats().numSavedFiles;
	}

	public final synchronized int calcNumSavedFiles() throws IOException {
		// Scans the data rather than reading the stored counts.
		FMFStats stats = calcStats();
		return stats.numSavedFiles;
	}

	/*
	 * Counts the entries and the saved (non-removed) files by scanning the whole manifest.
	 */
	private final synchronized FMFStats calcStats() throws IOException {
		try {
			FMFStats stats = new FMFStats();
			log.fine("Calculating FMF stats..." + this);
			Stopwatch st = new Stopwatch();
			final long dataSize = getDataSize();

			long entryPos = 0;
			while (entryPos < dataSize) {
				ByteBuffer buf = getFixedPortionOfBackupFileAtPosition(entryPos);
				FileId fileId = new FileId(MD5Value.getMD5Bytes(buf));

				buf.position(PATH_LEN_POS);
				short pathLen = buf.getShort();
				if (pathLen < 0) {
					throw new NegativePathLengthException("getNumSavedFiles(): NEGATIVE pathLen=" + pathLen + ", entryPos="
							+ entryPos);
				}

				stats.numEntries++;
				// Removed records still count as entries but not as saved files.
				if (!IBackupFile.REMOVED_FILE_ID.equals(fileId)) {
					stats.numSavedFiles++;
				}

				entryPos += PATH_POS + pathLen; // increment to start of next entry
			}
			log.fine("Done calculating FMF stats. stats=" + stats + ", time(ms)=" + st.stop());
			return stats;
		} catch (IOException e) {
			throw e;
		} catch (NegativePathLengthException e) {
			// A negative path length clears the whole manifest; other non-I/O failures below clear
			// only the indexes.
			clear();
			throw new DebugRuntimeException("NegativePathLengthException getting num backup files. FMF CLEARED! " + this
					+ ", " + e, e);
		} catch (Exception e) {
			clearIndexes();
			throw new DebugRuntimeException("Unexpected Exception getting num backup files. FMF INDEXES CLEARED! " + this
					+ ", " + e, e);
		}
	}

	private long getSourceSize(FileId fileId) throws IOException {
		// A missing history yields 0 instead of a size.
		VersionHistory versionHistory = getVersionHistory(fileId);
		return versionHistory != null ? versionHistory.getTotalSourceSize() : 0L;
	}

	private final FileHistoryPointer getFileHistoryPointer(FileId fileId) throws IOException {
		// Reads only the 12 bytes at offset 74 of the record, the 8-byte position and 4-byte
		// length, instead of decoding the whole record.
		long position = getPosition(fileId);
		if (position > -1) {
			// read only the file history position and length fields
			int dataLength = FH_DATA_POS_SIZE + FH_DATA_LEN_SIZE;
			ByteBuffer buf = ByteBuffer.allocate(dataLength);
			get(buf, position + FH_DATA_POS_POS);
			buf.flip();
			return new FileHistoryPointer(fileId, buf.getLong(), buf.getInt());
		}
		return null;
	}

	public final class FMFStats {

		// note: will be ONLY #saveable files NOT removed
		public int numSavedFiles;

		// note: same as num saved files, but incl entries that have been removed, hence are de-indexed
		public int numEntries;

		public void clear() {
			this.numSavedFiles = 0;
			this.numEntries = 0;
		}

		@Override
		public String toString() {
			StringBuffer buffer = new StringBuffer();
			buffer.append("FMFStats[");
			buffer.append("numSavedFiles = ").append(this.numSavedFiles);
			buffer.append(", numEntries = ").append(this.numEntries);
			buffer.append("]");
			return buffer.toString();
		}
	}

	/**
	 * Persists the two counts as two ints at offset 0 of its own file and mirrors them in memory;
	 * each change is written through at once.
	 */
	private final class FMFStatsFile extends DataFile {

		private final FMFStats stats = new FMFStats();
		/**
		 * Eight bytes: numSavedFiles, then numEntries.
		 */
		private final ByteBuffer statsBuffer = ByteBuffer.allocate(Integer.SIZE / 8 * 2); // int x 2

		public FMFStatsFile(String path) {
			super(path);
		}

		@Override
		public synchronized IDataFile open() throws FileNotFoundException, FileLockException, IOException {
			IDataFile dataFile = super.open();
			loadStats();
			return dataFile;
		}

		@Override
		public synchronized void clear() throws IOException {
			super.clear();
			this.stats.clear();
		}

		@Override
		public boolean delete() {
			this.stats.clear();
			return super.delete();
		}

		/**
		 * Returns the live object, so callers see later adjustments.
		 */
		public FMFStats getStats() {
			return this.stats;
		}

		private final void setStats(int numSaved, int numEntries) throws IOException {
			this.stats.numSavedFiles = numSaved;
			this.stats.numEntries = numEntries;
			saveStats();
		}

		/**
		 * Only method used to inc/dec stats
		 */
		private final void adjustStats(int numSavedAdj, int numEntriesAdj) throws IOException {
			this.stats.numSavedFiles += numSavedAdj;
			this.stats.numEntries += numEntriesAdj;
			saveStats();
		}

		private final void loadStats() throws IOException {
			this.statsBuffer.clear();
			super.get(this.statsBuffer, 0);
			this.statsBuffer.flip();

			// A file shorter than 8 bytes leaves a missing count at its current value, so a new
			// empty file leaves both at 0, which initStats then treats as missing.
			if (this.statsBuffer.remaining() >= Integer.SIZE / 8) { // each stat is optional in the file
				this.stats.numSavedFiles = this.statsBuffer.getInt();
			}
			if (this.statsBuffer.remaining() >= Integer.SIZE / 8) {
				this.stats.numEntries = this.statsBuffer.getInt();
			}
		}

		private final void saveStats() throws IOException {
			this.statsBuffer.clear();
			this.statsBuffer.putInt(this.stats.numSavedFiles);
			this.statsBuffer.putInt(this.stats.numEntries);
			this.statsBuffer.flip();
			super.write(this.statsBuffer, 0);
		}
	}

	/**
	 * In-memory copy of one record: its byte position, the decoded file version and the history
	 * pointer read with it.
	 */
	public final static class FileManifestEntry {
		private final long position;
		/**
		 * Not final so getEntryFromExisting can swap in the incoming version before a rewrite at
		 * the same position.
		 */
		private SecureFileVersion secureFileVersion;
		private final FileHistoryPointer fileHistoryPointer;

		public FileManifestEntry(long position, SecureFileVersion secureFileVersion, FileHistoryPointer fileHistoryPointer) {
			this.position = position;
			this.secureFileVersion = secureFileVersion;
			this.fileHistoryPointer = fileHistoryPointer;
		}

		public final FileId getFileId() {
			return this.secureFileVersion.getFileId();
		}

		public final boolean isRemoved() {
			return this.secureFileVersion.getBackupFile().isRemoved();
		}

		public final long getPosition() {
			return this.position;
		}

		public final long getNextEntryPosition() {
			// incorporates skipping path length bytes if any
			return this.position + PATH_POS + getPathLen();
		}

		public final SecureFileVersion getSecureFileVersion() {
			return this.secureFileVersion;
		}

		public final short getPathLen() {
			// Matches the stored path length only for paths up to 32767 bytes, the limit
			// writeEntry enforces.
			return (short) this.secureFileVersion.getBackupFile().getEncPathBytes().length;
		}

		public final FileHistoryPointer getFileHistoryPointer() {
			return fileHistoryPointer;
		}

		@Override
		public final String toString() {
			StringBuilder b = new StringBuilder();
			b.append("FileManifestRecord[");
			b.append("position = ").append(this.position);
			b.append(", secureFileVersion = ").append(this.secureFileVersion);
			b.append(", fileHistoryPointer = ").append(this.fileHistoryPointer);
			b.append("]");
			return b.toString();
		}

		public final String toFMFRecordString() {
			StringBuffer buffer = new StringBuffer();
			// Emits the file version's columns and then history position and length, the last two
			// columns of dumpHeader.
			buffer.append(this.secureFileVersion.toFMFRecordString());
			buffer.append(",").append(this.fileHistoryPointer.fhPosition);
			buffer.append(",").append(this.fileHistoryPointer.fhLength);
			return buffer.toString();
		}
	}

	private String msgP(String s) {
		// Prefixes compaction log messages and appends the manifest's state.
		return "COMPACT:FMF: " + s + "; " + this;
	}

	/**
	 * Extends IOException so it travels through methods that declare only IOException.
	 */
	public final static class FileManifestEntryRemovedException extends IOException {

		private static final long serialVersionUID = 8443155858820269618L;

		public FileManifestEntryRemovedException(String s, Throwable cause) {
			super(s);
			// The cause is attached with initCause because the superclass constructor used takes
			// only a message.
			super.initCause(cause);
		}
	}

	public final static class NegativePathLengthException extends Exception {

		private static final long serialVersionUID = 6363063368615212561L;

		public NegativePathLengthException(String message) {
			super(message);
		}
	}

	public final static class InvalidFileIdException extends Exception {

		private static final long serialVersionUID = -250183444946397985L;

		public InvalidFileIdException(String message) {
			super(message);
		}
	}

	/**
	 * compact asks this first and returns without changes when it answers false.
	 */
	public static interface CompactFileManifestRule {
		public boolean shouldCompact(FileManifest fileManifest) throws IOException;
	}

	/**
	 * Called after the manifest is cleared and after a record is removed because its history could
	 * not be read.
	 */
	public static interface IFileManifestModifiedHandler {
		public void fileManifestCleared();

		public void fileManifestEntryRemoved(FileId fileId);
	}

	public static class CompactFileManifestNowRule implements CompactFileManifestRule {
		public boolean shouldCompact(FileManifest fileManifest) throws IOException {
			// Always allows compaction.
			return true;
		}

		@Override
		public String toString() {
			return LangUtils.getClassShortName(getClass());
		}
	}

	public static class CompactFileManifestScrapPercentRule implements CompactFileManifestRule {

		private double percentScrapAllowed;

		public CompactFileManifestScrapPercentRule(double percentScrapAllowed) {
			this.percentScrapAllowed = percentScrapAllowed;
		}

		public boolean shouldCompact(FileManifest fileManifest) throws IOException {
			return true;
		}

		@Override
		public String toString() {
			StringBuilder buffer = new StringBuilder();
			buffer.append(LangUtils.getClassShortName(getClass())).append("[ ");
			buffer.append(", percentScrapAllowed = ").append(this.percentScrapAllowed);
			buffer.append("]");
			return buffer.toString();
		}
	}

	public final synchronized void compact(CompactFileManifestRule rule, ProgressControl control)
			throws ControlException, IOException {

		boolean shouldCompact = rule.shouldCompact(this);
		if (!shouldCompact) {
			log.finer("COMPACT:: Should compact is false, skipping. " + rule + ", " + this);
			return;
		}

		log.info(msgP("START rule=" + rule));
		boolean success = false;
		Stopwatch st = new Stopwatch();

		// clean up any artifacts from aborted tries
		File saveFMFFile = new File(this.getPath() + SAVE_COMPACT_EXT);
		File saveHDFFile = new File(this.historyDataFile.getPath() + SAVE_COMPACT_EXT);
		saveFMFFile.delete();
		saveHDFFile.delete();

		// create temporary FMF next to the original
		String tempFMFPath = this.getPath() + TMP_COMPACT_EXT;
		String tempHDFPath = this.historyDataFile.getPath() + TMP_COMPACT_EXT;
		File tmpFMFFile = new File(tempFMFPath);
		File tmpHDFFile = new File(tempHDFPath);
		tmpFMFFile.delete();
		tmpHDFFile.delete();
		// The temporary manifest uses the same record layout; with its indexes disabled every save
		// appends.
		FileManifest tmp = new FileManifest(tempFMFPath, tempHDFPath);

		try {
			tmp.open();
			tmp.disableIndexes(); // no indexes needed while copying
			// total is used only in progress logs.
			int total = getNumSavedFiles();
			int count = 0;

			// copy only the non-removed entries and their file histories into the temporary FMF
			IOIterator<FileManifestEntry> iter = fileManifestEntryIterator(true);
			while (iter.hasNext()) {
				FileManifestEntry entry = iter.next();
				control.check(); // allow early exit
				control.increment();

				// skip removed entries
				if (!entry.isRemoved()) {
					try {
						FileHistory fileHistory = getFileHistory(entry.getFileHistoryPointer());
						// Passing the history writes it into the temporary history file, so only
						// histories of live records are carried over.
						tmp.saveSecureBackupFileVersionAndFileHistory(entry.getSecureFileVersion(), fileHistory);
					} catch (FileManifestEntryRemovedException e) {
						// ignore, ok to compact away
						log.warning(msgP("Bad FMF entry was removed while pruning, ignoring - entry=" + entry));
					}
				}

				count++;
				if (count % 10000 == 0 && count > 0) {
					log.info(msgP("... " + count + "/" + total));
				}
			}

			// The temporary files are closed before they are renamed.
			tmp.close();

			try {
				// The cleared indexes leave reindex set, so the rebuild in the finally block
				// indexes the new positions.
				clearIndexes();
				close();

				// swap the temporary files in for the originals, reverting on failure
				File origFMFFile = getPath();
				File origHDFFile = this.historyDataFile.getPath();

				boolean savedFMF = origFMFFile.renameTo(saveFMFFile);
				// Both originals must be moved aside before either temporary file takes their
				// names; if only the manifest moved, it is renamed back.
				if (savedFMF && origHDFFile.renameTo(saveHDFFile)) {
					boolean revertFMF = false;
					boolean renamedFMF = tmpFMFFile.renameTo(origFMFFile);
					if (renamedFMF) {
						boolean renamedHDF = tmpHDFFile.renameTo(origHDFFile);
						if (renamedHDF) {
							saveFMFFile.delete();
							saveHDFFile.delete();
							success = true;
						} else {
							log.warning(msgP("FAILED to rename HDF while pruning, reverting"));
							revertFMF = true;
							origHDFFile.delete();
							if (!saveHDFFile.renameTo(origHDFFile)) {
								log.warning(msgP("**** FAILED **** to rename HDF saved back to original!!!"));
							}
						}
					} else {
						log.warning(msgP("FAILED to rename FMF while pruning, reverting"));
						revertFMF = true;
					}

					if (revertFMF) {
						origFMFFile.delete();
						if (!saveFMFFile.renameTo(origFMFFile)) {
							log.warning(msgP("**** FAILED **** to rename FMF saved back to original!!!"));
						}
					}
				} else {
					log.warning(msgP("**** FAILED **** to rename orig FMF files to saved!!!"));
					if (savedFMF && !saveFMFFile.renameTo(origFMFFile)) {
						log.warning(msgP("**** FAILED **** to rename FMF saved back to original!!!"));
					}
				}

			} finally {

				// Runs on success and on failure, leaving the manifest open with indexes rebuilt
				// from the files now on disk.
				DataFile.open(this); // reopen the FMF
				log.info(msgP("Rebuilding new indexes..."));
				buildIndexes(control); // init indexes
			}

		} catch (ControlException e) {
			log.info(msgP("FMF compact INTERRUPTED"));
			throw e; // allow control up the chain to know has stopped
		} catch (IOException e) {
			throw e;
		} catch (Throwable e) {
			throw new DebugRuntimeException(msgP("Exception while compacting FMF! " + e), e);
		} finally {
			// After a successful swap the temporary names no longer exist; this removes whatever
			// remains, including the temporary manifest's stats and index files.
			tmp.delete(); // delete temp files
		}

		log.info(msgP("DONE - success=" + success + ", time(ms)=" + st.stop()));
	}

	public final synchronized void buildAllTest() throws IOException {

		// Decodes every record present now without keeping the results, stepping by each path
		// length.
		final long dataSize = getDataSize(); // only want to build what is here now.

		long entryPos = 0;
		while (entryPos < dataSize) {
			ByteBuffer buf = getFixedPortionOfBackupFileAtPosition(entryPos);

			FileId fileId = new FileId(MD5Value.getMD5Bytes(buf));
			FileId parentFileId = new FileId(MD5Value.getMD5Bytes(buf));
			byte type = buf.get();
			Version version = new Version(buf);

			// advance position of buf to skip fields we don't need after position
			buf.position(PATH_LEN_POS);
			short pathLen = buf.getShort();

			byte[] encPathBytes = new byte[pathLen];
			super.get(encPathBytes, entryPos + PATH_POS);
			SecureBackupFile bfEntry = new SecureBackupFile(fileId, parentFileId, type, encPathBytes);
			SecureFileVersion sfvEntry = new SecureFileVersion(bfEntry, version);

			entryPos += PATH_POS + pathLen; // increment to start of next entry
		}
	}

	public final synchronized void dumpFMF(long timestamp) throws IOException {
		// Writes to the manifest path plus "." + timestamp + ".csv".
		dumpFMF("." + timestamp + CSV_EXT);
	}

	/**
	 * Dumps the FMF to a path +ext
	 */
	public final synchronized void dumpFMF(String ext) throws IOException {
		FileOutputStream out = new FileOutputStream(getPath() + ext);
		dumpFMF(null, out);
		out.flush();
		out.close();
	}

	public final synchronized void dumpFMF(Logger log, OutputStream out) throws IOException {
		// Lists records in file id index order, so removed records are left out; log and out can
		// each be null to skip that target.
		buildIndexes();
		dumpHeader(log, out);
		IOIterator<Long> iter = this.fileIdIndex.valueIterator();
		while (iter.hasNext()) {
			Long position = iter.next();
			dumpEntry(log, out, position.longValue());
		}
	}

	private final void dumpHeader(Logger log, OutputStream out) throws IOException {
		dump(log, out,
				"fileId,parentFileId,type,pathLen,versionTimestamp,sourceLastModified,sourceLength,sourceChecksum,fileType,fhPosition,fhLen");
	}

	private final void dumpEntry(Logger log, OutputStream out, long position) throws IOException {
		FileManifestEntry entry = getEntryAtPositionFromIndex(position);
		dump(log, out, entry != null ? entry.toFMFRecordString() : "null");
	}

	private final void dump(Logger log, OutputStream out, String line) throws IOException {
		if (log != null) {
			log.info(line);
		}
		if (out != null) {
			// getBytes uses the platform default charset.
			out.write((line + "\n").getBytes());
		}
	}

	// **********************************************
	// * support methods
	// **********************************************

	/**
	 * Rebuilds the indexes from a full scan of the manifest when they are marked for re-indexing.
	 */
	private void buildIndexes() throws IOException {
		buildIndexes(null);
	}

	final synchronized void buildIndexes(Control control) throws IOException {
		// Does nothing unless a rebuild is pending and indexes are enabled.
		if (this.reindex && !this.indexesDisabled) {
			super.checkOpen(); // force open of DataFile
			Stopwatch st = new Stopwatch();
			// Fixing the end first means records appended during the rebuild are not scanned.
			final long dataSize = getDataSize(); // only want to build what is here now
			FMFStats stats = new FMFStats();
			DecimalFormat per = new DecimalFormat("0.0%");

			log.info("Start building FMF Indexes..." + "dataSize=" + dataSize + ", " + this);

			// clearIndexes sets reindex again; it stays set until the scan completes.
			clearIndexes(); // clean slate to start

			try {
				long entryPos = 0;
				while (entryPos < dataSize) {

					if (control != null)
						control.check(); // allow early exit
					stats.numEntries++;

					ByteBuffer buf = getFixedPortionOfBackupFileAtPosition(entryPos);

					FileId fileId = new FileId(MD5Value.getMD5Bytes(buf));
					FileId parentFileId = new FileId(MD5Value.getMD5Bytes(buf));

					// advance position of buf to skip fields we don't need after position
					buf.position(PATH_LEN_POS);
					short pathLen = buf.getShort();
					if (pathLen < 0) {
						throw new NegativePathLengthException("buildIndex(): NEGATIVE pathLen=" + pathLen + ", entryPos="
								+ entryPos);
					}

					// Removed records count as entries but get no index keys.
					if (!IBackupFile.REMOVED_FILE_ID.equals(fileId)) {
						stats.numSavedFiles++;
						boolean commit = shouldCommit();
						this.fileIdIndex.set(fileId, entryPos, commit);
						this.addParentChildIndex(fileId, parentFileId, commit);
					}

					if (stats.numEntries % 100000 == 0 && stats.numEntries > 0) {
						log.info("... building FMF indexes " + stats + ", pos: " + entryPos + "/" + dataSize + " ("
								+ per.format(MathUtils.getRatio(entryPos, dataSize)) + "); " + getPath());
					}

					// entry fully read, increment by fixed portion and path length
					entryPos += FileManifest.PATH_POS + pathLen; // increment to start of next entry
				}

				// Commits the keys whose set calls did not request a commit.
				commit();
				this.reindex = false; // only wipe flag if get here, otherwise leave set above...

				// The stored stats are replaced by the counts from this scan.
				this.statsFile.setStats(stats.numSavedFiles, stats.numEntries);

				log.info("Done building FMF Indexes! time(ms)=" + st.stop() + ", " + stats + ", " + this);

			} catch (IOException e) {
				// clearIndexes keeps reindex true, so the next call retries from the start.
				clearIndexes(); // clear on partial but leave reindex set for next time
				throw e;
			} catch (Exception e) {
				// corrupt manifest, clear it
				clear();
				throw new DebugRuntimeException("Unexpected Exception building FMF Indexes!  FMF CLEARED! " + this + ", "
						+ e, e);
			}

		}
	}

	private final void addParentChildIndex(FileId fileId, FileId parentFileId, boolean commit) throws IOException {
		// Adds the parent's marker key once, then the parent/child key; values are 0 since only
		// key presence is used. Example: parent P and child C give keys P+marker and P+C.
		ByteArray parentFirst = new ByteArray(parentFileId, FIRST_FILE_ID);
		if (!this.parentChildIndex.containsKey(parentFirst)) {
			this.parentChildIndex.set(parentFirst, 0, commit);
		}
		this.parentChildIndex.set(new ByteArray(parentFileId, fileId), 0, commit);
	}

	@Override
	public final String toString() {
		StringBuilder b = new StringBuilder();
		b.append("FileManifest[");
		b.append(super.toString());
		b.append(", historyDataFile=").append(historyDataFile);
		b.append(", stats=").append(statsFile.getStats());
		b.append("]");
		return b.toString();
	}
}
