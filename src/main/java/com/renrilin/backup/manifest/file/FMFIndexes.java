/*
 * Keeps two on-disk indexes beside the file manifest. One maps each FileId to the byte position of
 * its entry. The other holds parent-plus-child keys, so a parent's children can be listed by
 * scanning forward. open() checks each index against whether the manifest and its companion data
 * are empty, and on a mismatch or failure it clears the indexes or raises the reindex flag in the
 * shared FileManifestState. While that flag is set, every public lookup throws
 * IndexingRequiredException; buildIndexes rescans the manifest to refill both indexes and only
 * then lowers the flag.
 */
package com.renrilin.backup.manifest.file;

import com.renrilin.backup.manifest.FileVersionSetBatch;
import com.renrilin.backup.manifest.SecureBackupFile;
import com.renrilin.crypto.MD5Value;
import com.renrilin.indexfile.IIndexFile;
import com.renrilin.io.path.FileId;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.throttle.IThrottlerInstance;
import com.renrilin.utils.ByteArray;
import com.renrilin.utils.MathUtils;
import com.renrilin.utils.Stopwatch;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

/** Manages all indexes for the File Manifest. */
public class FMFIndexes {
	private static final Logger log = LoggerFactory.getLogger(FMFIndexes.class);

	/** Parent FMF. */
	private final FileManifest fmf;

	/** Map FileId to file manifest entry location. */
	final IIndexFile fileIdIndex;

	/** Map from parent to children files. */
	final IIndexFile parentChildIndex;

	/** Persistent stats. */
	private final FMFStatsFile statsFile;

	/** State file used to flag re-indexing. */
	private final FileManifestState fileManifestState;

	FMFIndexes(final FileManifest fmf, final IIndexFile fileIdIndex, final IIndexFile parentChildIndex, final FMFStatsFile statsFile,
      final FileManifestState fileManifestState) {
		this.fmf = fmf;
		this.fileIdIndex = fileIdIndex;
		this.parentChildIndex = parentChildIndex;
		this.statsFile = statsFile;
		this.fileManifestState = fileManifestState;
	}

	public FileManifestState getFileManifestState() {
		return fileManifestState;
	}

	boolean reindexRequired() {
		return fileManifestState.getReindex();
	}

	/**
	 * Open problems mostly do not fail the open: they clear the indexes or set the reindex flag
	 * for buildIndexes to act on.
	 */
	void open() throws IOException {
		openFileIdIndex();
		openParentChildIndex();
	}

	void close() {
		fileIdIndex.close();
		parentChildIndex.close();
	}

	private void openFileIdIndex() throws IOException {
		try {
			fileIdIndex.open();
		}
		catch (final Exception e) {
      	log.warn("Problem while opening FMF.FileId index! Clearing indexes..." + this + ", " + e);
			clearIndexes();
		}
		final boolean fmfEmpty = fmf.areFmfAndHdfEmpty();
		final boolean indexEmpty = fileIdIndex.firstKey() == null;
		// Emptiness must agree. An empty manifest with index keys means stale keys, so they are
		// wiped. A non-empty manifest with no keys means the index must be rebuilt from the data.
		if (fmfEmpty != indexEmpty) {
			if (fmfEmpty) {
         	log.info("FMF and HDF are empty but the FMF.FileId index has a key! Clearing indexes..." + this);
				clearIndexes();
			}
			else {
         	log.info("FMF and HDF are not empty but no FMF.FileId first key, re-build indexes! " + this);
				fileManifestState.setReindex(true);
			}
		}
	}

	public void clearIndexes() throws IOException {
		clearIndexes(true); // true flags the FMF for reindexing
	}

	/**
	 * Passing false lowers the reindex flag, so lookups on the now empty indexes stop throwing
	 * until something raises it again.
	 */
	public void clearIndexes(final boolean setReindex) throws IOException {
		fileIdIndex.clear();
		parentChildIndex.clear();
		if (setReindex) {
			fileManifestState.setReindex(true);
         log.infoWithDebugStack("setting reindex " + this, new Exception("exception only to show call stack"));
		}
		else {
			fileManifestState.setReindex(false);
         log.infoWithDebugStack("clearing reindex " + this, new Exception("exception only to show call stack"));
		}
	}

	boolean deleteIndexes() {
		// Both deletes run even if the first fails; the result is true only when both succeed.
		final boolean rc1 = fileIdIndex.delete();
		final boolean rc2 = parentChildIndex.delete();
		return rc1 && rc2;
	}

	private void openParentChildIndex() throws IOException {
		try {
			parentChildIndex.open();
			final ByteArray firstKey = parentChildIndex.firstKey();
			// Every key is a parent id followed by a child id, so a first key of any other length
			// is treated as a corrupt index and handled like an open failure.
			if (firstKey != null && firstKey.length() != FileManifest.PARENT_CHILD_INDEX_KEY_LEN) {
				throw new Exception("Corrupt parent/child map!");
			}
		}
		catch (final Exception e) {
			log.warn("Problem while opening FMF.Parent-Child index! Clearing indexes..." + this + ", " + e);
			clearIndexes();
			return;
		}
		final boolean fmfEmpty = fmf.areFmfAndHdfEmpty();
		final boolean indexEmpty = parentChildIndex.firstKey() == null;
		if (fmfEmpty != indexEmpty) {
			if (fmfEmpty) {
				log.info("FMF and HDf are empty but the FMF.Parent-Child index has a key! Clearing indexes..." + this);
				clearIndexes();
			}
			else {
				log.info("FMF and HDF are not empty but no FMF.Parent-Child first key, re-build indexes! " + this);
				fileManifestState.setReindex(true);
			}
		}
	}

	public long getPosition(final FileId fileId) throws IOException, IndexingRequiredException {
		throwIfIndexingRequired();
		return fileIdIndex.getPosition(fileId);
	}

	public void addFileId(final FileManifestEntry entry, final SecureBackupFile backupFile) throws IOException, IndexingRequiredException {
		throwIfIndexingRequired();
		// Records the entry's manifest position under its FileId, then links the file under its
		// parent so child listings find it.
		fileIdIndex.set(backupFile.getFileId(), entry.position);
		addParentChildIndex(backupFile.getFileId(), backupFile.getParentFileId());
	}

	public void iterateFileIds(final IFileManifest.FileIdConsumer consumer) throws IOException, IndexingRequiredException {
		throwIfIndexingRequired();
		// The iterator wraps the live key iterator and reads keys lazily under the manifest lock
		// instead of copying them.
		final FileIdIterator it = new FileIdIterator(fmf, fileIdIndex.keyIterator());
		while (it.hasNext()) {
			final FileId fileId = it.next();
			consumer.apply(fileId);
		}
	}

	/**
	 * Lists a parent's children in key order, starting just after afterChildFileId (or after the
	 * FIRST_FILE_ID sentinel when that is null) and stopping at limit if one is given. The start
	 * key must itself exist, otherwise an empty list comes back. Example: with children A, B and C
	 * and a limit of 2, a null start returns A and B, and passing B then returns C.
	 */
	public List<FileId> getChildrenFileIds(final FileId parentFileId, final FileId afterChildFileId, final Integer limit) throws IOException, IndexingRequiredException {
		throwIfIndexingRequired();
		final FileId firstChild = afterChildFileId != null ? afterChildFileId : FileManifest.FIRST_FILE_ID;
		final List<FileId> childFileIds = new ArrayList<>();

		ByteArray key = new ByteArray(parentFileId, firstChild);
		if (!parentChildIndex.containsKey(key)) {
			return childFileIds;
		}

		// nextKey walks keys in order; the first key with a different parent prefix ends the scan.
		while ((key = parentChildIndex.nextKey(key)) != null) {
			if (!key.startsWith(parentFileId)) {
				break;
			}
			// A key is the 16-byte parent id followed by the 16-byte child id, so bytes 16 to 31
			// give the child.
			final FileId childFileId = new FileId(key.subArray(16, 16));
			childFileIds.add(childFileId);

			if (limit != null && childFileIds.size() >= limit) {
				return childFileIds;
			}
		}
		return childFileIds;
	}

	/**
	 * Batched variant: it resumes after the batch's last FileId, or after the sentinel, and fills
	 * up to the batch size. It returns null, not an empty list, when the start key is absent. It
	 * marks the batch done only when the parent's keys run out before the batch fills; with a null
	 * batch, every child is returned.
	 */
	public List<FileId> getChildrenFileIds(final FileId parentFileId, final FileVersionSetBatch batch) throws IOException, IndexingRequiredException {
		throwIfIndexingRequired();
		final boolean backForSeconds = batch != null && batch.getLastFileId() != null;
		final FileId firstChild = backForSeconds ? batch.getLastFileId() : FileManifest.FIRST_FILE_ID;

		ByteArray key = new ByteArray(parentFileId, firstChild);

		if (parentChildIndex.containsKey(key)) {
			final List<FileId> children = new ArrayList<>();
			if (backForSeconds) {
				parentChildIndex.nextKey(key);
			}

			while ((key = parentChildIndex.nextKey(key)) != null) {
				if (!key.startsWith(parentFileId)) {
					break;
				}

				final FileId childFileId = new FileId(key.subArray(16, 16));
				children.add(childFileId);

				if (batch != null && children.size() >= batch.getBatchSize()) {
					return children;
				}
			}
			if (batch != null) {
				batch.setDone(true);
			}
			return children;
		}
		return null;
	}

	/**
	 * The first time a parent is seen, a parent+FIRST_FILE_ID sentinel key is also stored, so the
	 * child listings have a start key that exists. Stored values are 0 because only the keys are
	 * read.
	 */
	void addParentChildIndex(final FileId fileId, final FileId parentFileId) throws IOException {
		final ByteArray parentFirst = new ByteArray(parentFileId, FileManifest.FIRST_FILE_ID);
		if (!parentChildIndex.containsKey(parentFirst)) {
			parentChildIndex.set(parentFirst, 0L);
		}

		final ByteArray key = new ByteArray(parentFileId, fileId);
		parentChildIndex.set(key, 0L);
	}

	/**
	 * Builds all indexes for this file manifest if requested.
	 * @param throttle Throttler for file access, null means not throttled
	 * @throws IOException if any I/O error occurs
	 */
	void buildIndexes(final IThrottlerInstance throttle) throws IOException {
		// Nothing happens unless the reindex flag is set; if the repair flag is also set, the
		// rebuild is refused.
		if (fileManifestState.getReindex()) {
			if (fileManifestState.getRepair()) {
				log.warn("FMF::INDEXING:: Skip building FMF Indexes, repair is required, fileManifest={}", fmf);
				throw new IOException("FMF-ERROR: Unable to reindex when rebuild required!");
			}
			try {
				// Stats are saved before the flag is lowered, so a failure in between leaves the
				// flag set and the rebuild runs again.
				final FMFStats stats = buildIndexes(throttle, fileIdIndex);
				statsFile.setStats(stats.numSavedFiles, stats.numEntries);
				fileManifestState.setReindex(false);
			}
			catch (final IOException e) {
				log.warn("FMF-ERROR: IO Error building FMF indexes, requiring reindex. " + this, e);
				clearIndexes();
				throw e;
			}
			catch (final Exception e) {
				log.warn("FMF-ERROR: Unexpected Error building FMF indexes, marking FMF CORRUPTED. " + this, e);
				fmf.corrupted();
				throw new CorruptFileManifestException("Unexpected, should already have thrown", e);
			}
		}
	}

	/**
	 * Scans the manifest data from position 0, one entry at a time, refilling both indexes from
	 * scratch. numEntries counts every entry read; numSavedFiles counts each non-removed FileId
	 * seen for the first time.
	 */
	private FMFStats buildIndexes(final IThrottlerInstance throttle, final IIndexFile fileIdIndex) throws IOException {
		fmf.checkOpen();
		final Stopwatch st = new Stopwatch();
		final long dataSize = fmf.getDataSize();
		final FMFStats stats = new FMFStats();
		final DecimalFormat per = new DecimalFormat("0.0%");
		log.info("FMF::INDEXING:: Start building FMF Indexes, dataSize={}, fileManifest={}", dataSize, fmf);
		// Starts from empty indexes. This also sets the reindex flag, which is why the index files
		// are used directly here rather than through getPosition or addFileId, which would throw.
		clearIndexes();

		try {
			for (long entryPos = 0; entryPos < dataSize; ) {
				if (throttle != null) {
					throttle.throttle();
				}

				stats.numEntries++;
				final FixedPortion fixed = fmf.getFixedPortionOfBackupFileAtPosition(entryPos);
				final FileId fileId = fixed.fileId;
				final FileId parentFileId = fixed.parentFileId;
				final short pathLen = fixed.encPathLen;

				if (!fixed.isRemoved()) {
					final long existingPosition = fileIdIndex.getPosition(fileId);
					// An id that is already indexed means an earlier entry for the same file. When
					// the stored entry really carries that id, it is removed, and this later
					// position replaces it in the index below.
					if (existingPosition > -1) {
						final ByteBuffer existingBuf = fmf.getFixedByteBufferAtPosition(existingPosition);
						// The stored entry's FileId is read back from its fixed portion to confirm
						// that the indexed position points at the same file.
						final FileId existingFileId = new FileId(MD5Value.getMD5Bytes(existingBuf));
						if (fileId.equals(existingFileId)) {
							log.info("FMF::INDEXING:: building FMF indexes: DUPLICATE found for fileId={}. Removing existing entry at existingPosition={}", fileId, existingPosition);
							fmf.removeDuplicate(existingBuf, existingPosition);
						}
						else {
							/* This should NEVER HAPPEN!!!  Corruption?!?!? */
							log.warn("FMF-ERROR: DUPLICATE DETECTED but file ids DO NOT MATCH!! - fileId={}, existingFileId={}, existingPosition={}, {}",
								fileId, existingFileId, existingPosition, fmf);
						}
					}
					else {
						stats.numSavedFiles++;
					}
				}

				// Index updates depend on FileManifest.isRemoved applied to the id itself,
				// separately from the entry's own removed check above.
				if (!FileManifest.isRemoved(fileId)) {
					fileIdIndex.set(fileId, entryPos);
					addParentChildIndex(fileId, parentFileId);
				}

				// Logs progress once per 100,000 entries, showing the position as a percentage of
				// the data size.
				if (stats.numEntries % 100000 == 0 && stats.numEntries > 0) {
					log.info("FMF::INDEXING:: ... building FMF indexes " + stats + ", pos: " + entryPos + "/" + dataSize + " (" + per.format(MathUtils.getRatio(entryPos, dataSize)) + "); " + fmf.getPath());
				}

				// Entries vary in length: the fixed portion plus the encrypted path length. For
				// example, an entry at position P with encPathLen 40 puts the next entry at P +
				// FIXED_PORTION_SIZE + 40.
				entryPos += FileManifest.FIXED_PORTION_SIZE + pathLen;
			}
			log.info("FMF::INDEXING:: Done building FMF Indexes! time(ms)=" + st.stop() + ", " + stats + ", " + fmf);
			return stats;
		}
		catch (final IOException e) {
			clearIndexes();
			throw e;
		}
		catch (final Exception e) {
			log.warn("FMF-ERROR: Unexpected Error building FMF indexes, marking FMF CORRUPTED. " + this, e);
			fmf.corrupted();
			throw new CorruptFileManifestException("Unexpected, should already have thrown", e);
		}
	}

	/**
	 * Guards every lookup while a rebuild is pending.
	 */
	private void throwIfIndexingRequired() throws IndexingRequiredException {
		if (fileManifestState.getReindex()) {
			throw new IndexingRequiredException();
		}
	}

	@Override
	public String toString() {
		return "FMFIndexes["
			+ " fileIdIndex=" + fileIdIndex.getPath()
			+ ", parentChildIndex=" + parentChildIndex.getPath()
			+ ", reindex=" + fileManifestState.getReindex()
         + "]";
	}

}
