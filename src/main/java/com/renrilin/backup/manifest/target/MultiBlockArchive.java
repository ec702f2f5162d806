/*
 * Spreads one destination's blocks over several silo folders, each a BlockArchive, with
 * ManifestSiloManager choosing the silo for a block or record number. The manifestSource callbacks
 * let the manager build silos, recognize silo folders on disk, measure silo size and reset the
 * cache. Every silo is given the same manifest cache, created along with the first silo. Size
 * totals, compaction and source-block reads walk the silo pointers and add up or join each silo's
 * result.
 */
package com.renrilin.backup.manifest.target;

import com.renrilin.backup.manifest.BackupBlock;
import com.renrilin.backup.manifest.BlockManifestRuntimeException;
import com.renrilin.backup.manifest.BlockRecord;
import com.renrilin.backup.manifest.CompactStats;
import com.renrilin.backup.manifest.IBlockManifest;
import com.renrilin.backup.manifest.IBlockManifestHandler;
import com.renrilin.backup.manifest.IBlockValidator;
import com.renrilin.backup.manifest.ICompactBlocksRule;
import com.renrilin.backup.manifest.IMultiBlockManifest;
import com.renrilin.backup.save.BackupData;
import com.renrilin.io.Control;
import com.renrilin.io.DataFileClosedException;
import com.renrilin.io.FileUtilityService;
import com.renrilin.io.IBlockCache;
import com.renrilin.io.IDataFile;
import com.renrilin.io.IOStrategyFactory;
import com.renrilin.io.ProgressControl;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.Stopwatch;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;

/**
 * A destination's block archive: blocks spread over several BlockArchive silo folders (cpbf + first block number),
 * managed by one ManifestSiloManager. Calls go to the manager or walk a copy of its silo pointers.
 */
public class MultiBlockArchive implements IMultiBlockManifest {

	private static final Logger log = LoggerFactory.getLogger(MultiBlockArchive.class);

	/** Blocks of 4 KiB that the block manifests of all silos share in their read cache. */
	private static final int BMF_CACHE_SIZE = 4096;

	private final ManifestSiloManager<BlockArchive> siloManager;

	/**
	 * Null until the first silo is built; after that every new silo gets this same instance, so
	 * all block manifests read through one cache.
	 */
	private IBlockCache sharedBmfCache;

	/**
	 * Callbacks the manager uses to build, recognize, measure and reset silos; they reach
	 * sharedBmfCache in the enclosing instance.
	 */
	private final ManifestSiloManager.IManifestSource<BlockArchive> manifestSource =
			new ManifestSiloManager.IManifestSource<BlockArchive>() {
				private final FileUtilityService fileUtilityService = new FileUtilityService();

				@Override
				public BlockArchive newManifest(String path, long blockNumber) {
					if (sharedBmfCache == null) {
						// one cache for the cpbmf files of every silo of this archive
						sharedBmfCache = new IOStrategyFactory().createCache(
								fileUtilityService.newFile(path).getParent() + "/*/" + BlockArchive.BMF_FILE, BMF_CACHE_SIZE);
					}
					// Each silo gets its folder path and first block number from the manager.
					return new BlockArchive(path, blockNumber, sharedBmfCache);
				}

				/** A folder is a silo when it holds both a block manifest and a block data file. */
				@Override
				public boolean isFolderValid(File folder) {
					return fileUtilityService.newFile(folder.getPath() + "/" + BlockArchive.BMF_FILE).exists()
							&& fileUtilityService.newFile(folder.getPath() + "/" + BlockArchive.BDF_FILE).exists();
				}

				@Override
				public Long getManifestSize(BlockArchive blockArchive) {
					// The silo's size is its data file's contents size, not its manifest size.
					return blockArchive.getBlockDataFileSize();
				}

				@Override
				public void resetCache() {
					// Before the first silo exists there is no cache to reset.
					if (sharedBmfCache != null) {
						sharedBmfCache.resetCache();
					}
				}
			};

	public MultiBlockArchive(String manifestPath, long id) {
		this.siloManager = new ManifestSiloManager<BlockArchive>(manifestPath, id, manifestSource);
	}

	public ManifestSiloManager<BlockArchive> getSiloManager() {
		// Exposes the manager itself, so callers can reach silo-level operations not forwarded
		// here.
		return siloManager;
	}

	/** A new silo is started once the data file of the last one reaches this size. */
	public void setMaxBlockDataFileSize(long maxBlockDataFileSize) {
		siloManager.setMaxBlockDataFileSize(maxBlockDataFileSize);
	}

	/** Length on disk of the block data files, without opening the silos. */
	public long getBlockDataFileLength() {
		long length = 0;
		for (ManifestSiloManager<BlockArchive>.Pointer pointer : siloManager.getCopyOfPointers()) {
			length += pointer.blockManifest.getBlockDataFileLength();
		}
		return length;
	}

	/** Bytes of block records and data in the block data files. */
	public long getBlockDataFileSize() throws IOException {
		long size = 0;
		for (ManifestSiloManager<BlockArchive>.Pointer pointer : siloManager.getOpenCopyOfPointers()) {
			size += pointer.blockManifest.getBlockDataFileSize();
		}
		return size;
	}

	/** Sum of the backup lengths of the blocks not removed. */
	public long getTotalBackupLength() throws IOException {
		long total = 0;
		for (ManifestSiloManager<BlockArchive>.Pointer pointer : siloManager.getOpenCopyOfPointers()) {
			// Each silo sums its own non-removed lengths under its own lock; this method holds no
			// lock across silos.
			total += pointer.blockManifest.getTotalBackupLength();
		}
		return total;
	}

	public synchronized BackupBlock getBackupBlock(long blockNumber) throws IOException {
		// Null when no silo covers the block number; the manager logs the miss and no silo lookup
		// is made.
		ManifestSiloManager<BlockArchive>.Pointer pointer = siloManager.getOpenPointer(blockNumber);
		if (pointer == null) {
			siloManager.logNullPointer("getBackupBlock(): blockNumber=" + blockNumber);
			return null;
		}
		return pointer.blockManifest.getBackupBlock(blockNumber);
	}

	public synchronized BackupData getBackupData(long blockNumber) throws IOException {
		ManifestSiloManager<BlockArchive>.Pointer pointer = siloManager.getOpenPointer(blockNumber);
		if (pointer == null) {
			siloManager.logNullPointer("getBackupData(): blockNumber=" + blockNumber);
			return null;
		}
		return pointer.blockManifest.getBackupData(blockNumber);
	}

	/**
	 * The source blocks of numRecordsToGet records from an archive-wide record number, across silo boundaries (34
	 * bytes each, see BlockArchive.getSourceBlocks); fewer when the archive ends first.
	 */
	public synchronized byte[] getSourceBlocks(long overallStartRecordNum, int numRecordsToGet) throws IOException {
		ManifestSiloManager<BlockArchive>.Pointer[] pointers = siloManager.getOpenCopyOfPointers();
		// Sized for every record requested; only the filled part is returned.
		ByteBuffer out = ByteBuffer.allocate(34 * numRecordsToGet);
		// priorNumRecords counts the records of the silos already passed, turning the archive-wide
		// number next into a number within the current silo.
		long priorNumRecords = 0;
		long next = overallStartRecordNum;
		int left = numRecordsToGet;
		// pointers are sorted newest silo first, so the walk runs from the last index down
		for (int i = pointers.length - 1; i >= 0 && left > 0; i--) {
			// blockManifest on a pointer is that silo's BlockArchive, holding both files.
			BlockArchive silo = pointers[i].blockManifest;
			long numRecords = silo.getNumRecords();
			// Example with silos of 100 and 50 records, asking for 20 from 90: the first silo
			// gives its records 90 to 99 and next becomes 100. The second gives its records 0 to
			// 9, so 340 bytes are returned.
			if (next < priorNumRecords + numRecords) {
				long startInSilo = next - priorNumRecords;
				// Never takes past the silo's last record; the cast is exact because the value is
				// at most left, an int.
				int take = (int) Math.min(left, numRecords - startInSilo);
				out.put(silo.getSourceBlocks(startInSilo, take));
				next += take;
				left -= take;
			}
			priorNumRecords += numRecords;
		}
		// Only a result with no records throws; a request running past the archive's end returns
		// what it found.
		if (left == numRecordsToGet) {
			throw new BlockManifestRuntimeException(
					"BMF-ERROR: UNEXPECTED! Failed to get source contents! overallStartRecordNum={}, numRecordToGet={}",
					overallStartRecordNum, numRecordsToGet);
		}
		// Copies out just the bytes written, so a short result carries no trailing zeros.
		byte[] data = new byte[out.position()];
		out.flip();
		out.get(data);
		return data;
	}

	/**
	 * Compact each silo that starts at or before the stats' current initial block number, in turn; the stats add up
	 * over the silos. props is where the validator reports duplicates; may be null.
	 */
	public synchronized void compact(ICompactBlocksRule compactRule, IBlockValidator validator, CompactStats stats,
			ProgressControl control, ITargetArchiveProperties props) throws IOException {
		// Measured beforehand only for the start and done log lines.
		long originalSize = getBlockDataFileSize();
		log.info("COMPACT:: MBA START - compactRule={}, validator={}, originalSize={}; {}", compactRule, validator,
				originalSize, this);
		Stopwatch st = new Stopwatch();
		// Silos are compacted one after another, each under its own lock, with one stats object
		// gathering the totals. control is checked between silos here and also per record inside
		// each silo.
		for (ManifestSiloManager<BlockArchive>.Pointer pointer : siloManager.getOpenCopyOfPointers()) {
			if (control != null) {
				control.check();
			}
			pointer.blockManifest.compact(compactRule, validator, stats, control);
		}
		// Runs once after every silo has been compacted, so duplicates the validator saw across
		// silos are reported together.
		validator.reportDupCheck(props);
		log.info("COMPACT:: MBA DONE - time(ms)={}, originalSize={}, size={}, {}; {}", st.stop(), originalSize,
				getBlockDataFileSize(), stats, this);
	}

	public long verifyPointers(Control control) throws IOException {
		return siloManager.verifyPointers(control);
	}

	// ---- IMultiBlockManifest, through the silo manager ----

	@Override
	public File getPath() {
		return siloManager.getPath();
	}

	@Override
	public IDataFile open() throws IOException {
		return siloManager.open();
	}

	@Override
	public void checkOpen() throws DataFileClosedException {
		siloManager.checkOpen();
	}

	@Override
	public boolean isLocked() {
		return siloManager.isLocked();
	}

	@Override
	public void close() {
		siloManager.close();
	}

	@Override
	public void clear() throws IOException {
		siloManager.clear();
	}

	@Override
	public boolean delete() {
		return siloManager.delete();
	}

	@Override
	public boolean exists() {
		return siloManager.exists();
	}

	@Override
	public long length() {
		return siloManager.length();
	}

	@Override
	public boolean canWrite() {
		return siloManager.canWrite();
	}

	@Override
	public long getNumRecords() throws IOException {
		return siloManager.getNumRecords();
	}

	@Override
	public long getNumSlots() throws IOException {
		return siloManager.getNumSlots();
	}

	@Override
	public void reset() throws IOException {
		siloManager.reset();
	}

	@Override
	public void setModifiedHandler(IBlockManifestHandler handler) {
		siloManager.setModifiedHandler(handler);
	}

	/** Store a block (BackupData) in the newest silo. */
	@Override
	public long addBlockRecord(BlockRecord blockRecord) throws IOException {
		return siloManager.addBlockRecord(blockRecord);
	}

	@Override
	public void addExistingBlockRecord(BlockRecord blockRecord) throws IOException {
		siloManager.addExistingBlockRecord(blockRecord);
	}

	@Override
	public boolean removeBlockForRecordNumber(long recordNumber) throws IOException {
		return siloManager.removeBlockForRecordNumber(recordNumber);
	}

	@Override
	public boolean removeBlock(long blockNumber) throws IOException {
		return siloManager.removeBlock(blockNumber);
	}

	@Override
	public boolean containsBlock(long blockNumber) throws IOException {
		return siloManager.containsBlock(blockNumber);
	}

	@Override
	public BlockRecord getBlockRecordIndex(long blockNum) throws IOException {
		return siloManager.getBlockRecordIndex(blockNum);
	}

	@Override
	public BlockRecord getBlockRecord(long blockNum) throws IOException {
		return siloManager.getBlockRecord(blockNum);
	}

	@Override
	public BlockRecord getBlockRecordFromOnlyBMF(long blockNumber) throws IOException {
		return siloManager.getBlockRecordFromOnlyBMF(blockNumber);
	}

	@Override
	public BlockRecord getBlockRecordForRecordNum(long recordNum) throws IOException {
		return siloManager.getBlockRecordForRecordNum(recordNum);
	}

	@Override
	public long getNumberOfNonRemovedRecords() throws IOException {
		return siloManager.getNumberOfNonRemovedRecords();
	}

	@Override
	public long getLastBlockNum() throws IOException {
		return siloManager.getLastBlockNum();
	}

	@Override
	public long getNextBlockNum() throws IOException {
		return siloManager.getNextBlockNum();
	}

	@Override
	public void resetNewBlockNumber() throws IOException {
		siloManager.resetNewBlockNumber();
	}

	@Override
	public long getNewBlockNum() throws IOException {
		return siloManager.getNewBlockNum();
	}

	@Override
	public void truncateRecords(long numberToRemove) throws IOException {
		siloManager.truncateRecords(numberToRemove);
	}

	@Override
	public void truncateAfterBlockNumber(long blockNumber) throws IOException {
		siloManager.truncateAfterBlockNumber(blockNumber);
	}

	@Override
	public long verify(boolean deep, ProgressControl control) throws IOException {
		return siloManager.verify(deep, control);
	}

	@Override
	public byte[] generateChecksum() throws IOException {
		return siloManager.generateChecksum();
	}

	@Override
	public void dumpHeader(Logger log, OutputStream out) throws IOException {
		siloManager.dumpHeader(log, out);
	}

	@Override
	public void dumpBMF(long timestamp) throws IOException {
		siloManager.dumpBMF(timestamp);
	}

	@Override
	public void dumpBMF(String ext) throws IOException {
		siloManager.dumpBMF(ext);
	}

	@Override
	public void markAsKeep(long blockNumber, byte keepState) throws IOException {
		siloManager.markAsKeep(blockNumber, keepState);
	}

	@Override
	public long removeReductionBlocks(IBlockManifest.ICanRemoveReductionBlockFn canRemoveReductionBlockFn,
			ProgressControl control) throws IOException {
		return siloManager.removeReductionBlocks(canRemoveReductionBlockFn, control);
	}

	@Override
	public String toString() {
		return "MultiBlockArchive[" + siloManager + "]";
	}
}
