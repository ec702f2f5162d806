/*
 * Keeps one silo's block manifest and block data file in step. Adds write the data before the
 * record; reads look a record up in the manifest and then fetch its bytes from the data file at
 * the record's position. When the data file throws BadBlockException on a read, the block is
 * logged and removed from the manifest. Compaction walks records in record order, slides kept
 * blocks down over freed space, marks removed ones COMPACTED and truncates the data file. It needs
 * data positions that rise with record number, which getCompactInfo checks first. Most public
 * methods lock the archive, so reads, removals and compaction do not interleave.
 */
package com.renrilin.backup.manifest.target;

import com.renrilin.backup.manifest.BackupBlock;
import com.renrilin.backup.manifest.BlockDataFile;
import com.renrilin.backup.manifest.BlockManifestVerify;
import com.renrilin.backup.manifest.BlockRecord;
import com.renrilin.backup.manifest.CompactStats;
import com.renrilin.backup.manifest.IBlockManifest;
import com.renrilin.backup.manifest.IBlockManifestHandler;
import com.renrilin.backup.manifest.IBlockSilo;
import com.renrilin.backup.manifest.IBlockValidator;
import com.renrilin.backup.manifest.ICompactBlocksRule;
import com.renrilin.backup.manifest.block.IVerifiableBlockManifest;
import com.renrilin.backup.save.BackupData;
import com.renrilin.exception.DebugException;
import com.renrilin.hash.MD5Digest;
import com.renrilin.io.DataFile;
import com.renrilin.io.DataFileClosedException;
import com.renrilin.io.FileUtilityService;
import com.renrilin.io.IBlockCache;
import com.renrilin.io.IDataFile;
import com.renrilin.io.ProgressControl;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.Stopwatch;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.security.SecureRandom;

/**
 * One silo of a destination's block archive: a block manifest (cpbmf, a TargetBlockManifest holding where each block
 * lies and its state) and a block data file (cpbdf, a BlockDataFile holding each block's fixed record and data). The
 * data file is the authority: a block that the manifest lists but the data file cannot give back is removed.
 */
public class BlockArchive implements IBlockSilo, IVerifiableBlockManifest {

	private static final Logger log = LoggerFactory.getLogger(BlockArchive.class);

	/**
	 * Fixed names of the two files inside a silo folder; MultiBlockArchive uses them to recognize
	 * silo folders and to build the pattern for its shared manifest cache.
	 */
	static final String BMF_FILE = "cpbmf";
	static final String BDF_FILE = "cpbdf";

	/** Bytes of the fixed record that precedes each block's data in the data file. */
	private static final int FIXED_SIZE = BlockDataFile.BACKUP_FIXED_SIZE;

	/**
	 * Records with a data position below 0 are skipped by compaction and by the order checks, and
	 * are never moved in the data file.
	 */
	private final TargetBlockManifest blockManifest;
	private final BlockDataFile blockDataFile;
	private final File parentPath;
	private final FileUtilityService fileUtilityService = new FileUtilityService();

	/**
	 * @param parentPath the silo folder
	 * @param initialBlockNumber the first block number of the silo
	 * @param sharedBmfCache the cache the block manifests of the archive share, may be null
	 */
	public BlockArchive(String parentPath, long initialBlockNumber, IBlockCache sharedBmfCache) {
		// Only the manifest gets the silo's first block number and the cache shared across silos;
		// the data file is built from its path alone.
		this.blockManifest = new TargetBlockManifest(parentPath + "/" + BMF_FILE, initialBlockNumber, sharedBmfCache);
		this.blockDataFile = new BlockDataFile(parentPath + "/" + BDF_FILE);
		this.parentPath = fileUtilityService.newFile(parentPath);
	}

	// ---- the files ----

	@Override
	public IDataFile open() throws IOException {
		// Returns this archive rather than either file, so callers handle the pair as one data
		// file.
		DataFile.open(blockManifest);
		DataFile.open(blockDataFile);
		return this;
	}

	@Override
	public void close() {
		DataFile.close(blockManifest);
		DataFile.close(blockDataFile);
	}

	@Override
	public void checkOpen() throws DataFileClosedException {
		blockManifest.checkOpen();
		blockDataFile.checkOpen();
	}

	@Override
	public boolean isLocked() {
		// Reports locked only when both files are locked; one locked file alone gives false.
		return blockManifest.isLocked() && blockDataFile.isLocked();
	}

	@Override
	public synchronized void clear() throws IOException {
		blockManifest.clear();
		blockDataFile.clear();
	}

	@Override
	public boolean delete() {
		// Because && short-circuits, the data file is deleted only after the manifest deletion
		// succeeded. The folder is removed only when nothing is left in it, and that result also
		// counts toward the return value.
		boolean deleted = blockManifest.delete() && blockDataFile.delete();
		String[] left = parentPath.list();
		if (left != null && left.length == 0) {
			deleted = parentPath.delete() && deleted;
		}
		return deleted;
	}

	@Override
	public boolean exists() {
		return blockManifest.exists() && blockDataFile.exists();
	}

	@Override
	public File getPath() {
		return parentPath;
	}

	@Override
	public long length() {
		// Sum of both files' lengths read from their paths on disk.
		return blockManifest.getPath().length() + blockDataFile.getPath().length();
	}

	@Override
	public boolean canWrite() {
		// Only the manifest file's write permission is consulted.
		return blockManifest.getPath().canWrite();
	}

	/** Length of the block data file on disk. */
	public long getBlockDataFileLength() {
		return blockDataFile.length();
	}

	/** Bytes of block records and data in the block data file. */
	public synchronized long getBlockDataFileSize() {
		return blockDataFile.getContentsSize();
	}

	// ---- the manifest ----

	@Override
	public void setModifiedHandler(IBlockManifestHandler handler) {
		blockManifest.setModifiedHandler(handler);
	}

	@Override
	public synchronized void reset() throws IOException {
		blockManifest.reset();
	}

	@Override
	public synchronized long getNumRecords() throws IOException {
		return blockManifest.getNumRecords();
	}

	@Override
	public synchronized long getNumSlots() throws IOException {
		return blockManifest.getNumSlots();
	}

	@Override
	public synchronized long getLastBlockNum() throws IOException {
		return blockManifest.getLastBlockNum();
	}

	@Override
	public synchronized long getNextBlockNum() throws IOException {
		return blockManifest.getNextBlockNum();
	}

	@Override
	public void resetNewBlockNumber() throws IOException {
		blockManifest.resetNewBlockNumber();
	}

	@Override
	public long getNewBlockNum() throws IOException {
		return blockManifest.getNewBlockNum();
	}

	@Override
	public long getNumberOfNonRemovedRecords() throws IOException {
		return blockManifest.getNumberOfNonRemovedRecords();
	}

	@Override
	public synchronized boolean containsBlock(long blockNumber) throws IOException {
		return blockManifest.containsBlock(blockNumber);
	}

	/**
	 * Store a block: its data goes at the end of the block data file, its record at the end of the manifest. The
	 * record must be BackupData.
	 */
	@Override
	public synchronized long addBlockRecord(BlockRecord blockRecord) throws IOException {
		// The data is written before the record, so a failing data write leaves no manifest record
		// behind. The cast throws ClassCastException for any BlockRecord that is not BackupData.
		blockDataFile.addBackupData((BackupData) blockRecord);
		return blockManifest.addBlockRecord(blockRecord);
	}

	@Override
	public synchronized void addExistingBlockRecord(BlockRecord blockRecord) throws IOException {
		blockDataFile.addBackupData((BackupData) blockRecord);
		blockManifest.addExistingBlockRecord(blockRecord);
	}

	@Override
	public synchronized boolean removeBlock(long blockNumber) throws IOException {
		// Only the manifest record changes; the block's bytes stay in the data file until compact
		// reclaims their space.
		return blockManifest.removeBlock(blockNumber);
	}

	@Override
	public synchronized boolean removeBlockForRecordNumber(long recordNumber) throws IOException {
		return blockManifest.removeBlockForRecordNumber(recordNumber);
	}

	@Override
	public synchronized void truncateRecords(long numberToRemove) throws IOException {
		blockManifest.truncateRecords(numberToRemove);
	}

	@Override
	public synchronized void truncateAfterBlockNumber(long blockNumber) throws IOException {
		blockManifest.truncateAfterBlockNumber(blockNumber);
	}

	@Override
	public BlockRecord getBlockRecordIndex(long blockNum) throws IOException {
		return blockManifest.getBlockRecordIndex(blockNum);
	}

	/** The block with its data-file details, or null when it is missing or unreadable. */
	@Override
	public synchronized BlockRecord getBlockRecord(long blockNum) throws IOException {
		// Goes through getBackupBlock, so a bad block met here is also removed from the manifest
		// as a side effect of this read.
		return getBackupBlock(blockNum);
	}

	@Override
	public synchronized BlockRecord getBlockRecordFromOnlyBMF(long blockNumber) throws IOException {
		return blockManifest.getBlockRecordFromOnlyBMF(blockNumber);
	}

	@Override
	public synchronized BlockRecord getBlockRecordForRecordNum(long recordNum) throws IOException {
		return getBackupBlockForRecordNum(recordNum);
	}

	@Override
	public synchronized void markAsKeep(long blockNumber, byte keepState) throws IOException {
		blockManifest.markAsKeep(blockNumber, keepState);
	}

	@Override
	public synchronized long removeReductionBlocks(IBlockManifest.ICanRemoveReductionBlockFn canRemoveReductionBlockFn,
			ProgressControl control) throws IOException {
		return blockManifest.removeReductionBlocks(canRemoveReductionBlockFn, control);
	}

	@Override
	public synchronized long verify(boolean deep, ProgressControl control) throws IOException {
		// A deep verify runs BlockManifestVerify over this whole archive, data file included; a
		// shallow one checks the manifest alone.
		return deep ? BlockManifestVerify.verify(this, control) : blockManifest.verify(false, control);
	}

	@Override
	public synchronized byte[] generateChecksum() throws IOException {
		return blockManifest.generateChecksum();
	}

	@Override
	public synchronized void populateChecksum(MD5Digest md5Digest) throws IOException {
		blockManifest.populateChecksum(md5Digest);
	}

	@Override
	public void dumpBMF(long timestamp) throws IOException {
		blockManifest.dumpBMF(timestamp);
	}

	@Override
	public void dumpBMF(String ext) throws IOException {
		blockManifest.dumpBMF(ext);
	}

	@Override
	public void dumpHeader(Logger log, OutputStream out) throws IOException {
		blockManifest.dumpHeader(log, out);
	}

	// ---- the blocks ----

	private void badBlock(String what, BlockRecord blockRecord, IOException e) {
		// Wraps the cause in a DebugException so the warning carries a stack trace together with
		// the record and this archive.
		DebugException d = new DebugException(what + ": BadBlockException for " + blockRecord + ".  Removing block. " + e
				+ ", " + this, e);
		log.warn(d.getMessage(), d);
	}

	/**
	 * Returns null when the manifest has no record for the number, or when the data file reports a
	 * bad block, which is then removed from the manifest.
	 */
	public synchronized BackupBlock getBackupBlock(long blockNum) throws IOException {
		BlockRecord blockRecord = blockManifest.getBlockRecord(blockNum);
		if (blockRecord != null) {
			try {
				return blockDataFile.getBackupBlock(blockRecord);
			} catch (BlockDataFile.BadBlockException e) {
				badBlock("getBackupBlock()", blockRecord, e);
				blockManifest.removeBlock(blockNum);
			}
		}
		return null;
	}

	/**
	 * Unlike getBackupBlock, a bad block yields a removed placeholder carrying the block number
	 * instead of null. Callers that walk every record number, such as getSourceBlocks, therefore
	 * always get an object back.
	 */
	public synchronized BackupBlock getBackupBlockForRecordNum(long recordNum) throws IOException {
		BlockRecord blockRecord = blockManifest.getBlockRecordForRecordNum(recordNum);
		try {
			return blockDataFile.getBackupBlock(blockRecord);
		} catch (BlockDataFile.BadBlockException e) {
			badBlock("getBackupBlockForRecordNum()", blockRecord, e);
			blockManifest.removeBlockForRecordNumber(recordNum);
			return BackupBlock.newRemovedBlock(blockRecord.getBlockNumber());
		}
	}

	/**
	 * Same lookup and removal as getBackupBlock, but returns the stored data instead of the block.
	 */
	public synchronized BackupData getBackupData(long blockNumber) throws IOException {
		BlockRecord blockRecord = blockManifest.getBlockRecord(blockNumber);
		if (blockRecord != null) {
			try {
				return blockDataFile.getBackupData(blockRecord);
			} catch (BlockDataFile.BadBlockException e) {
				badBlock("getBackupData()", blockRecord, e);
				blockManifest.removeBlock(blockNumber);
			}
		}
		return null;
	}

	/**
	 * Record-number counterpart of getBackupData. A bad block is removed from the manifest and
	 * comes back as a removed placeholder with its block number, not null; compact relies on this
	 * to keep walking.
	 */
	public synchronized BackupData getBackupDataForRecordNumber(long recordNumber) throws IOException {
		BlockRecord blockRecord = blockManifest.getBlockRecordForRecordNum(recordNumber);
		try {
			return blockDataFile.getBackupData(blockRecord);
		} catch (BlockDataFile.BadBlockException e) {
			badBlock("getBackupDataForRecordNumber()", blockRecord, e);
			blockManifest.removeBlockForRecordNumber(recordNumber);
			return BackupData.newRemovedBlock(blockRecord.getBlockNumber());
		}
	}

	/** Sum of the backup lengths of the blocks not removed. */
	public synchronized long getTotalBackupLength() throws IOException {
		long total = 0;
		// Removed records add nothing; for the others the length comes from the data file, not
		// from the manifest.
		long numRecords = blockManifest.getNumRecords();
		for (long recordNum = 0; recordNum < numRecords; recordNum++) {
			BlockRecord blockRecord = blockManifest.getBlockRecordForRecordNum(recordNum);
			if (!blockRecord.isRemoved()) {
				total += blockDataFile.getBackupLength(blockRecord);
			}
		}
		return total;
	}

	/**
	 * The source blocks of numRecords records from startRecordNum, 34 bytes each: block number, source length, weak
	 * checksum, strong checksum, state, type.
	 */
	public synchronized byte[] getSourceBlocks(long startRecordNum, int numRecords) throws IOException {
		// 34 = 8 (block number) + 4 + 4 + 16 (strong checksum) + 1 + 1. Writing more than 34 *
		// numRecords bytes throws BufferOverflowException, so each strong checksum must be exactly
		// 16 bytes.
		ByteBuffer bb = ByteBuffer.allocate(34 * numRecords);
		for (long recordNum = startRecordNum; recordNum < startRecordNum + numRecords; recordNum++) {
			// A bad block is removed here and written out as its placeholder, so each requested
			// record still takes one entry.
			BackupBlock block = getBackupBlockForRecordNum(recordNum);
			bb.putLong(block.getBlockNumber());
			bb.putInt(block.getSourceLength());
			bb.putInt(block.getSourceWeakChecksum());
			bb.put(block.getSourceStrongChecksum().array());
			bb.put(block.getState());
			bb.put(block.getType());
		}
		return bb.array();
	}

	// ---- compacting ----

	/**
	 * Move the blocks that stay down over the space of the removed ones and cut the block data file after the last,
	 * when the rule says so. With a rule that checks blocks, a block that fails the validator is removed.
	 */
	public synchronized void compact(ICompactBlocksRule compactRule, IBlockValidator validator, CompactStats stats,
			ProgressControl control) throws IOException {
		// The rule works from getCompactInfo. An out-of-order result switches to repair:
		// mismatched records are dropped and the rest checked, but no data moves and nothing is
		// truncated in this call.
		ShouldCompactResult shouldCompact = compactRule.shouldCompact(this, stats);
		if (shouldCompact.outOfOrderBlocksDetected) {
			log.info("COMPACT:: Found out of order blocks. Removing BlockRecords non-matching block numbers, {}", this);
			validateAndFixBlockOrder(validator, stats);
			return;
		}
		if (!shouldCompact.shouldCompact) {
			log.trace("COMPACT:: Should compact is false, skipping. compactRule={}, {}", compactRule, this);
			return;
		}
		// Kept only to report how many bytes the pass reclaimed.
		final long originalContentsSize = blockDataFile.getContentsSize();
		log.info("COMPACT:: START compactRule={}, {}", compactRule, this);
		Stopwatch st = new Stopwatch();
		// endOfLast is the first free byte after the last kept block, starting right after the
		// data file header.
		long endOfLast = blockDataFile.getHeaderSize();
		long numRecords = getNumRecords();
		for (long recordNum = 0; recordNum < numRecords; recordNum++) {
			if (control != null) {
				control.increment();
				control.check();
			}
			stats.appendNumBlocksCompleted(1);
			// Reads through getBackupDataForRecordNumber, so a bad block found here is removed
			// from the manifest during the read.
			BackupData block = getBackupDataForRecordNumber(recordNum);
			long bdfPosition = block.getBdfPosition();
			if (!block.isRemoved() && bdfPosition > -1) {
				if (compactRule.isChecksumBlocks()
						&& validateBlockChecksum(block, validator, stats, recordNum) != IBlockValidator.Result.OK) {
					continue;
				}
				long spaceNeeded = FIXED_SIZE + block.getBackupLength();
				// A block moves only when the gap before it holds all of it, so the copy never
				// overlaps its own old bytes. Example: endOfLast 100 and a block at 400 needing
				// 250 moves to 100, and endOfLast becomes 350. A block at 300 needing 250 sees a
				// gap of 200, stays, and endOfLast becomes 550.
				if (bdfPosition - endOfLast >= spaceNeeded) {
					bdfPosition = endOfLast;
					blockDataFile.storeBackupData(block, bdfPosition);
					// The manifest is pointed at the new position only after the data has been
					// written there.
					blockManifest.setBdfPositionForRecordNumber(recordNum, bdfPosition);
				}
				endOfLast = bdfPosition + spaceNeeded;
			} else if (block.getState() != BlockRecord.State.COMPACTED) {
				stats.appendNumBlocksCompacted(1);
				blockManifest.setStateForRecordNumber(recordNum, BlockRecord.State.COMPACTED);
			}
		}
		// Everything after the last kept block is cut off; with no kept blocks the file shrinks to
		// its header size.
		blockDataFile.truncate(endOfLast);
		long bytesRemoved = originalContentsSize - blockDataFile.getContentsSize();
		stats.appendBytesRemoved(bytesRemoved);
		log.info("COMPACT:: DONE time(ms)={}, bytesRemoved={}, endOfLast={}, stats={}, {}", st.stop(), bytesRemoved,
				endOfLast, stats, this);
	}

	/** Remove the records whose data-file block has another block number; check the others' data. */
	private void validateAndFixBlockOrder(IBlockValidator validator, CompactStats stats) throws IOException {
		long numRecords = getNumRecords();
		for (long recordNum = 0; recordNum < numRecords; recordNum++) {
			BlockRecord rec = blockManifest.getBlockRecordForRecordNum(recordNum);
			if (rec.getBdfPosition() < 0) {
				continue;
			}
			long blockNum = rec.getBlockNumber();
			// A record is wrong when its position leaves no room for 8 bytes, or when the long
			// stored there differs from its block number. The check relies on each stored block
			// starting with its 8-byte block number.
			boolean mismatch = rec.getBdfPosition() + 8 > blockDataFile.getDataSize()
					|| blockDataFile.getLong(rec.getBdfPosition()) != blockNum;
			if (mismatch) {
				log.debug("block number mismatch. blockNum={}, record={}", blockNum, rec);
				removeBlockForRecordNumber(recordNum);
			} else {
				// Looks the block up again by number, so a bad read is removed as in
				// getBackupData; only data that reads back is validated.
				BackupData data = getBackupData(blockNum);
				if (data != null) {
					validateBlockChecksum(data, validator, stats, recordNum);
				}
			}
		}
	}

	private IBlockValidator.Result validateBlockChecksum(BackupData block, IBlockValidator validator, CompactStats stats,
			long recordNum) throws IOException {
		// A non-OK result removes the record and counts one checksum failure; the caller decides
		// whether to skip the block.
		IBlockValidator.Result result = validator.validate(block);
		if (result != IBlockValidator.Result.OK) {
			log.warn("BLOCK INVALID! {} Removing - block={}, {}", result, block, this);
			removeBlockForRecordNumber(recordNum);
			stats.appendNumBlocksFailedChecksum(1);
		}
		return result;
	}

	/** Counts for the compact rule; numNonRemoved is -1 when the data file positions are out of order. */
	synchronized CompactInfo getCompactInfo() throws IOException {
		// Kept blocks with a position must have strictly rising positions, because compact's
		// endOfLast only holds when each block lies after the previous one. Example: positions 64,
		// 200, 150 stop at 150 and report out of order.
		long lastBdfPosition = -1;
		long numNonRemoved = 0;
		long numToCompact = 0;
		long numRecords = blockManifest.getNumRecords();
		for (long recordNum = 0; recordNum < numRecords; recordNum++) {
			BlockRecord blockRecord = blockManifest.getBlockRecordForRecordNum(recordNum);
			if (blockRecord.isRemoved()) {
				if (blockRecord.getState() != BlockRecord.State.COMPACTED) {
					// Removed records already COMPACTED count as neither scrap nor kept.
					numToCompact++;
				}
				continue;
			}
			numNonRemoved++;
			long bdfPosition = blockRecord.getBdfPosition();
			if (bdfPosition > -1) {
				if (bdfPosition <= lastBdfPosition) {
					return new CompactInfo(-1, 0, true);
				}
				lastBdfPosition = bdfPosition;
			}
		}
		return new CompactInfo(numNonRemoved, numToCompact, false);
	}

	static final class CompactInfo {
		final long numNonRemoved;
		final long numToCompact;
		final boolean outOfOrderDetected;

		CompactInfo(long numNonRemoved, long numToCompact, boolean outOfOrderDetected) {
			this.numNonRemoved = numNonRemoved;
			this.numToCompact = numToCompact;
			this.outOfOrderDetected = outOfOrderDetected;
		}

		/** Share of the records that are removed and not yet compacted, from 0 to 1. */
		double getPercentScrap() {
			long total = numNonRemoved + numToCompact;
			// Example: 3 records to compact and 9 kept give 3 / 12 = 0.25. With no records the
			// share is 0 rather than a division by zero.
			return total == 0 ? 0 : (double) numToCompact / total;
		}
	}

	public abstract static class ACompactRule implements ICompactBlocksRule {
		/**
		 * Blocks are validated during compact unless this is turned off.
		 */
		private boolean checksumBlocks = true;

		@Override
		public boolean isChecksumBlocks() {
			return checksumBlocks;
		}

		public void setChecksumBlocks(boolean checksumBlocks) {
			this.checksumBlocks = checksumBlocks;
		}

		@Override
		public String toString() {
			return getClass().getSimpleName() + "[checksumBlocks=" + checksumBlocks + "]";
		}
	}

	/**
	 * Compact when more than the given share (0 to 1) of the records is scrap; FORCE_COMPACT compacts always.
	 */
	public static class CompactBlocksPercentScrapRule extends ACompactRule {
		/**
		 * Compared by equality, so only exactly -1.0 forces; any other negative share compacts
		 * whenever at least one record is scrap.
		 */
		public static final double FORCE_COMPACT = -1.0;

		private final double percentScrapAllowed;

		public CompactBlocksPercentScrapRule(double percentScrapAllowed) {
			this.percentScrapAllowed = percentScrapAllowed;
		}

		@Override
		public ShouldCompactResult shouldCompact(BlockArchive blockArchive, CompactStats stats) throws IOException {
			// An empty archive never compacts, not even with FORCE_COMPACT.
			if (blockArchive.getNumRecords() == 0) {
				log.info("COMPACT:: RULE: No records, don't compact. {}", blockArchive.getPath());
				return new ShouldCompactResult(false, false);
			}
			CompactInfo info = blockArchive.getCompactInfo();
			// Out of order takes precedence over forcing, so compact repairs instead of moving
			// data.
			if (info.outOfOrderDetected) {
				return new ShouldCompactResult(false, true);
			}
			if (percentScrapAllowed == FORCE_COMPACT) {
				return new ShouldCompactResult(true, false);
			}
			// Needs at least one record to compact and a share strictly above the allowance: 0.25
			// against an allowance of 0.25 does not compact.
			boolean compact = info.numToCompact > 0 && info.getPercentScrap() > percentScrapAllowed;
			if (!compact) {
				// Blocks left uncompacted are added to the stats only when this pass skips
				// compaction.
				stats.appendNumBlocksToCompact(info.numToCompact);
			}
			log.info("COMPACT:: RULE: compact={}, percentScrap={}, percentScrapAllowed={}, numToCompact={}, {}", compact,
					info.getPercentScrap(), percentScrapAllowed, info.numToCompact, blockArchive.getPath());
			return new ShouldCompactResult(compact, false);
		}

		@Override
		public String toString() {
			return super.toString() + "[percentScrapAllowed=" + percentScrapAllowed + "]";
		}
	}

	/**
	 * compact checks outOfOrderBlocksDetected first and then only repairs; shouldCompact alone
	 * decides whether data moves.
	 */
	public static class ShouldCompactResult {
		public final boolean shouldCompact;
		public final boolean outOfOrderBlocksDetected;

		public ShouldCompactResult(boolean shouldCompact, boolean outOfOrderBlocksDetected) {
			this.shouldCompact = shouldCompact;
			this.outOfOrderBlocksDetected = outOfOrderBlocksDetected;
		}
	}

	// ---- debug hooks ----

	/** Overwrite the block's data with none, leaving its record. */
	public synchronized boolean deleteBlockData(long blockNumber, BackupBlock backupBlock) throws IOException {
		// Writes an empty data body at the block's stored position; the manifest record is not
		// touched.
		BackupData empty = new BackupData(blockNumber, backupBlock.getSourceLength(), backupBlock.getSourceWeakChecksum(),
				backupBlock.getSourceStrongChecksum(), backupBlock.getState(), backupBlock.getType(),
				backupBlock.getBackupChecksum(), ByteBuffer.allocate(0));
		blockDataFile.storeBackupData(empty, backupBlock.getBdfPosition());
		return true;
	}

	/** Overwrite the block's data with random bytes of the same length, leaving its record. */
	public synchronized boolean corruptBlock(long blockNumber, BackupBlock backupBlock) throws IOException {
		// The stored checksums are copied unchanged; only the data bytes differ, and their length
		// matches the old data.
		byte[] noise = new byte[backupBlock.getBackupLength()];
		new SecureRandom().nextBytes(noise);
		BackupData corrupt = new BackupData(blockNumber, backupBlock.getSourceLength(),
				backupBlock.getSourceWeakChecksum(), backupBlock.getSourceStrongChecksum(), backupBlock.getState(),
				backupBlock.getType(), backupBlock.getBackupChecksum(), ByteBuffer.wrap(noise));
		blockDataFile.storeBackupData(corrupt, backupBlock.getBdfPosition());
		return true;
	}

	/** Mark the block's manifest record removed, leaving its data. */
	public boolean corruptBlockRecord(long blockNumber, BackupBlock backupBlock) throws IOException {
		// Maps the block number to its record number first, since removeBlockRecord works on
		// record numbers; the data file keeps the block's bytes.
		blockManifest.removeBlockRecord(blockManifest.getRecordNumberFromBlockNumber(blockNumber));
		return true;
	}

	public boolean setToRemovedCorrupted(long blockNumber, BackupBlock backupBlock, boolean isRemoved)
			throws IOException {
		// Same block-to-record mapping; the block and the flag go to the manifest as given.
		return blockManifest.setToRemovedCorrupted(blockManifest.getRecordNumberFromBlockNumber(blockNumber),
				backupBlock, isRemoved);
	}

	@Override
	public String toString() {
		return "BlockArchive[blockManifest=" + blockManifest + ", blockDataFile=" + blockDataFile + "]";
	}
}
