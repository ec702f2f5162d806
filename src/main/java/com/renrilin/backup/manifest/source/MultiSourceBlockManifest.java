/*
 * Presents a block manifest split across several silo files as one manifest. Almost every record,
 * block and lifecycle call is forwarded to a ManifestSiloManager, which asks
 * MultiSourceManifestSource for one SourceBlockManifest per silo. The methods that return
 * SourceBlock values find the silo pointer that covers a block number or an overall record number,
 * then read from that silo's manifest. An optional BlockLookupCache, attached through
 * setBlockLookupCache, is written to disk on close. Every call that removes, truncates, clears,
 * resets or deletes records deletes that cache from disk and memory.
 */
package com.renrilin.backup.manifest.source;

import com.renrilin.backup.manifest.BlockRecord;
import com.renrilin.backup.manifest.IArchiveFileNames;
import com.renrilin.backup.manifest.IBlockLookupCacheDelegate;
import com.renrilin.backup.manifest.IBlockManifest;
import com.renrilin.backup.manifest.IBlockManifestHandler;
import com.renrilin.backup.manifest.IMultiBlockManifest;
import com.renrilin.backup.manifest.SourceBlock;
import com.renrilin.backup.manifest.target.ManifestSiloManager;
import com.renrilin.io.DataFileClosedException;
import com.renrilin.io.FileUtilityService;
import com.renrilin.io.IBlockCache;
import com.renrilin.io.IDataFile;
import com.renrilin.io.IOStrategyFactory;
import com.renrilin.io.ProgressControl;
import com.renrilin.logging.Logger;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

public class MultiSourceBlockManifest implements IMultiBlockManifest, IBlockLookupCacheDelegate
{
	private final ManifestSiloManager<SourceBlockManifest> siloManager;
	/**
	 * Null until setBlockLookupCache is called. getInitializedBlockLookupCache dereferences it
	 * without a check, so callers must set it first.
	 */
	private BlockLookupCache blockLookupCache;

	/**
	 * Factory the silo manager uses to create, validate and size the manifest of each silo. One
	 * instance belongs to one MultiSourceBlockManifest.
	 */
	private static class MultiSourceManifestSource implements ManifestSiloManager.IManifestSource<SourceBlockManifest>
	{
		/**
		 * Null until newManifest first runs, so resetCache does nothing before any silo has been
		 * created.
		 */
		private IBlockCache sharedBmfCache;

		protected FileUtilityService fileUtilityService;

		public MultiSourceManifestSource()
		{
			this.fileUtilityService = new FileUtilityService();
		}

		public SourceBlockManifest newManifest(String path, long blockNumber)
		{
			// Each silo's manifest file is "<silo folder>/" plus BLOCK_MANIFEST_NAME.
			// isFolderValid checks the same path, so a folder counts as a silo only when that file
			// exists in it.
			String parentPath = path + "/" + IArchiveFileNames.BLOCK_MANIFEST_NAME;

			if (sharedBmfCache == null) {
				// one cache is created lazily and shared by all silos of this source
				sharedBmfCache = new IOStrategyFactory().createCache(parentPath, 4096);
			}

			// The blockNumber the silo manager passes becomes the new silo's initial block number.
			return new SourceBlockManifest(parentPath, blockNumber, sharedBmfCache);
		}

		public boolean isFolderValid(File folder)
		{
			String path = folder.getPath();
			File bmfFile = fileUtilityService.newFile(path + "/" + IArchiveFileNames.BLOCK_MANIFEST_NAME);

			return bmfFile.exists();
		}

		public Long getManifestSize(SourceBlockManifest blockManifest) throws IOException
		{
			// the size is not tracked for source manifests
			return null;
		}

		public void resetCache()
		{
			if (sharedBmfCache != null) {
				sharedBmfCache.resetCache();
			}
		}
	}


	/**
	 * No lookup cache is created here; it stays null until setBlockLookupCache is called.
	 */
	public MultiSourceBlockManifest(String manifestPath)
	{
		long id = -1;
		MultiSourceManifestSource manifestSource = new MultiSourceManifestSource();
		siloManager = new ManifestSiloManager<SourceBlockManifest>(manifestPath, id, manifestSource);
	}
	
	ManifestSiloManager<SourceBlockManifest> getSiloManager()
	{
		return siloManager;
	}

	public void setBlockLookupCache(BlockLookupCache blockLookupCache)
	{
		this.blockLookupCache = blockLookupCache;
	}

	/**
	 * Builds the cache's indices before returning it, which can throw IOException or
	 * InterruptedException. getPossiblyUninitializedBlockLookupCache returns the cache without
	 * this step.
	 */
	public BlockLookupCache getInitializedBlockLookupCache() throws IOException, InterruptedException {
		blockLookupCache.ensureIndicesInitialized();
		return blockLookupCache;
	}
	
	public BlockLookupCache getPossiblyUninitializedBlockLookupCache() {
		return blockLookupCache;
	}

	/**
	 * Logs and returns null when no open silo covers blockNumber. Synchronized, so the pointer
	 * lookup and the read from that silo run as one step with respect to the other synchronized
	 * methods here.
	 */
	public final synchronized SourceBlock getSourceBlock(long blockNumber) throws IOException
	{
		ManifestSiloManager<SourceBlockManifest>.Pointer pointer = siloManager.getOpenPointer(blockNumber);
		if (pointer != null) {
			return pointer.blockManifest.getSourceBlock(blockNumber);
		} else {
			siloManager.logNullPointer("getSourceBlock(): blockNumber=" + blockNumber);
			return null;
		}
	}

	/**
	 * Unlike getSourceBlock, this does no null check. recordNumberInPointer is the record's
	 * position inside the silo that findRecordNumber selected.
	 */
	public final synchronized SourceBlock getSourceBlockForRecordNum(long overallRecordNum) throws IOException
	{
		ManifestSiloManager<SourceBlockManifest>.RecordLocator recordLocator = siloManager.findRecordNumber(overallRecordNum);
		return recordLocator.pointer.blockManifest.getSourceBlockForRecordNum(recordLocator.recordNumberInPointer);
	}

	/**
	 * Adds up the skipped counts over a copy of the open pointers, passing over any pointer whose
	 * manifest is null. For example, silos reporting 3 and 5 plus one silo without a manifest give
	 * 8.
	 */
	public final synchronized long getNumSkipped() throws IOException
	{
		long numSkipped = 0;
		ManifestSiloManager<SourceBlockManifest>.Pointer[] pointers = siloManager.getOpenCopyOfPointers();
		for (int i = 0; i < pointers.length; i++) {
			ManifestSiloManager<SourceBlockManifest>.Pointer pointer = pointers[i];
			if (pointer.blockManifest != null) {
				numSkipped += pointer.blockManifest.getNumSkipped();
			}
		}
		return numSkipped;
	}

	public File getPath()
	{
		return siloManager.getPath();
	}

	public IDataFile open() throws IOException
	{
		return siloManager.open();
	}

	public void checkOpen() throws DataFileClosedException
	{
		siloManager.checkOpen();
	}

	/**
	 * The silos close first; then the lookup cache, if one is set, is written to disk and dropped
	 * from memory. Its disk copy is kept for later use.
	 */
	public final void close()
	{
		siloManager.close();
		if (blockLookupCache != null) {
			blockLookupCache.persistToDiskAndClearMemory();
		}
	}

	public void clear() throws IOException
	{
		siloManager.clear();
		clearCache();
	}

	/**
	 * Unlike close, this also deletes the cache's disk copy. A null cache is skipped.
	 */
	private void clearCache()
	{
		if (blockLookupCache != null) {
			blockLookupCache.deleteFromDiskAndClearMemory();
		}
	}

	/**
	 * Returns the silo manager's result, but the cache is deleted whether or not that delete
	 * succeeded.
	 */
	public final synchronized boolean delete()
	{
		boolean d = siloManager.delete();
		clearCache();
		return d;
	}

	public boolean isLocked()
	{
		return siloManager.isLocked();
	}

	public boolean exists()
	{
		return siloManager.exists();
	}

	public long length()
	{
		return siloManager.length();
	}

	public boolean canWrite()
	{
		return siloManager.canWrite();
	}

	public long getNumRecords() throws IOException
	{
		return siloManager.getNumRecords();
	}

	public long getNumSlots() throws IOException
	{
		return siloManager.getNumSlots();
	}

	public final synchronized void reset() throws IOException
	{
		siloManager.reset();
		clearCache();
	}

	public void setModifiedHandler(IBlockManifestHandler handler)
	{
		siloManager.setModifiedHandler(handler);
	}

	public long addBlockRecord(BlockRecord blockRecord) throws IOException
	{
		return siloManager.addBlockRecord(blockRecord);
	}

	public void addExistingBlockRecord(BlockRecord blockRecord) throws IOException
	{
		siloManager.addExistingBlockRecord(blockRecord);
	}

	public boolean removeBlockForRecordNumber(long recordNumber) throws IOException
	{
		// The cache is deleted before the removal, so it is gone even if the removal then fails or
		// throws.
		clearCache();
		return siloManager.removeBlockForRecordNumber(recordNumber);
	}

	public boolean removeBlock(long blockNumber) throws IOException
	{
		clearCache();
		return siloManager.removeBlock(blockNumber);
	}

	public boolean containsBlock(long blockNumber) throws IOException
	{
		return siloManager.containsBlock(blockNumber);
	}

	public BlockRecord getBlockRecordIndex(long blockNum) throws IOException
	{
		return siloManager.getBlockRecordIndex(blockNum);
	}

	public BlockRecord getBlockRecord(long blockNum) throws IOException
	{
		return siloManager.getBlockRecord(blockNum);
	}

	public BlockRecord getBlockRecordFromOnlyBMF(long blockNumber) throws IOException {
		// not supported here
		return null;
	}
	
	public BlockRecord getBlockRecordForRecordNum(long recordNum) throws IOException
	{
		return siloManager.getBlockRecordForRecordNum(recordNum);
	}
	
	public long getNumberOfNonRemovedRecords() throws IOException
	{
		return siloManager.getNumberOfNonRemovedRecords();
	}

	public long getLastBlockNum() throws IOException
	{
		return siloManager.getLastBlockNum();
	}

	public long getNextBlockNum() throws IOException
	{
		return siloManager.getNextBlockNum();
	}

	public void resetNewBlockNumber() throws IOException
	{
		siloManager.resetNewBlockNumber();
	}

	public long getNewBlockNum() throws IOException
	{
		return siloManager.getNewBlockNum();
	}

	public void truncateRecords(long numberToRemove) throws IOException
	{
		// The cache is deleted before truncating, so it is gone even if truncation throws.
		clearCache();
		siloManager.truncateRecords(numberToRemove);
	}

	/**
	 * Here the cache is deleted only after truncation succeeds, so an exception from the silo
	 * manager leaves it in place.
	 */
	public final synchronized void truncateAfterBlockNumber(long blockNumber) throws IOException
	{
		siloManager.truncateAfterBlockNumber(blockNumber);
		clearCache();
	}

	public long verify(boolean deep, ProgressControl control) throws IOException
	{
		return siloManager.verify(deep, control);
	}

	public byte[] generateChecksum() throws IOException
	{
		return siloManager.generateChecksum();
	}

	public void dumpHeader(Logger log, OutputStream out) throws IOException
	{
		siloManager.dumpHeader(log, out);
	}

	public void dumpBMF(long timestamp) throws IOException
	{
		siloManager.dumpBMF(timestamp);
	}

	public void dumpBMF(String ext) throws IOException
	{
		siloManager.dumpBMF(ext);
	}

	public void markAsKeep(long blockNumber, byte keepState) throws IOException
	{
		siloManager.markAsKeep(blockNumber, keepState);
	}

	public long removeReductionBlocks(IBlockManifest.ICanRemoveReductionBlockFn canRemoveReductionBlockFn, ProgressControl control) throws IOException
	{
		// The cache is deleted up front, whether or not any reduction block ends up removed.
		clearCache();
		return siloManager.removeReductionBlocks(canRemoveReductionBlockFn, control);
	}
}
