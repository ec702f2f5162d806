package com.renrilin.backup.manifest;

import com.renrilin.archive.BlockListUtility;
import com.renrilin.crypto.MD5Value;
import com.renrilin.exception.DebugException;
import com.renrilin.io.CompressUtility;
import com.renrilin.io.Control;
import com.renrilin.io.ControlException;
import com.renrilin.io.path.FileId;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

import gnu.trove.set.hash.TLongHashSet;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * FileHistory class groups VersionData.
 * Contains file-history data (VersionData) and methods to manipulate/access those.
 */
public class FileHistory extends AFileHistory {
    private static final long serialVersionUID = 8230312681412342134L;
    private static final Logger log = LoggerFactory.getLogger(FileHistory.class);
    // magic (2) + format version (2) + file id (16) + checksum (16)
    private static final int HEADER_SIZE = 36;

    private final ArrayList<VersionData> versionDatas = new ArrayList<VersionData>();
    private Control control;

    public FileHistory(FileId fileId) {
        super(fileId);
    }

    /**
     * @param dataBuffer - The file history in serialized form as a byte array.
     */
    public FileHistory(byte[] dataBuffer) throws Exception {
        try {
            // Any failure other than an IOException while parsing the current format discards that
            // attempt's parser state and re-reads the whole buffer as the version 0 format.
            build(super.init(dataBuffer));
        }
        catch (IOException e) { // I/O failures are rethrown rather than retried as version 0
            throw e;
        }
        catch (Throwable e) { // fall back to the version 0 format
            log.trace("FH:: Exception building FileHistory, build as version 0! e={}", e.toString());
            build(super.initVersion0(dataBuffer));
        }
    }

    /**
     * Reads VersionData records until the buffer is empty, so each VersionData constructor must
     * advance the buffer or this loop never ends.
     */
    private void build(Init init) throws MaxBlockInfoLengthExceededException {
        ByteBuffer buf = init.buf;
        while (buf.hasRemaining()) {
            addVersionData(new VersionData(init.dataFormatVersion, buf));
        }
    }

    public void setControl(Control control) {
        this.control = control;
    }

    public synchronized VersionData newVersionData(Version version, short handlerId, long metadataBlockNumber, MD5Value sourceBlocksChecksum,
            long[] thisBlockList) throws ControlException {
        return newVersionData(version, handlerId, metadataBlockNumber, sourceBlocksChecksum, thisBlockList, false);
    }

    /**
     * First step in creation of VersionData for this FileHistory.
     * If you need to add this version manually, the VersionData returned from here
     * can be added thru addVersionData()
     * @param thisBlockList - block number list from the new source file, before we trim block numbers,
     *                       in order from start to finish of this source file.
     * @param freshList - if true, the block info is built without the latest block list.
     */
    public synchronized VersionData newVersionData(Version version, short handlerId, long metadataBlockNumber, MD5Value sourceBlocksChecksum,
            long[] thisBlockList, boolean freshList) throws ControlException {
        // With freshList set, null is passed as the previous list, so the new info does not depend
        // on any earlier version.
        long[] prevBlockList = (!freshList ? getLatestBlockList() : null);
        return newVersionData(version, handlerId, metadataBlockNumber, sourceBlocksChecksum, prevBlockList, thisBlockList);
    }

    /**
     *
     * @param prevBlockList - block number list explicitly from the previous version, before we trim numbers.
     * @param thisBlockList - block number list explicitly from the new version, before we trim numbers,
     *                      in order from start to finish of this version.
     */
    private VersionData newVersionData(Version version, short handlerId, long metadataBlockNumber, MD5Value sourceBlocksChecksum,
            long[] prevBlockList, long[] thisBlockList) throws ControlException {

        // The block info encodes thisBlockList relative to prevBlockList. buildBlockList later
        // replays it against the previous full list, so each entry's info depends on the entry
        // before it in versionDatas.
        long[] blockInfo = BlockListUtility.buildInstructions(control, prevBlockList, thisBlockList);

        return new VersionData(version, handlerId, metadataBlockNumber, sourceBlocksChecksum, blockInfo);
    }

    /**
     * @param blockList - block number list of this version in order from start to finish of the file.
     */
    public synchronized void addVersionData(Version version, short handlerId, long metadataBlockNumber, MD5Value sourceBlocksChecksum,
            long[] blockList) throws ControlException {

        // Computed against the latest block list before appending, since the new entry then
        // becomes the latest.
        VersionData versionData = newVersionData(version, handlerId, metadataBlockNumber, sourceBlocksChecksum, blockList);
        addVersionData(versionData);
    }

    /**
     * Add a version for the current manifest entry that is being deleted.
     */
    public synchronized VersionData addDeletedVersionData(Version version, short handlerId) {
        assert version.isDeleted();
        // Metadata block -1 is skipped by the metadata collectors, which only take numbers above
        // -1. The block info is empty.
        VersionData deleted = new VersionData(version, handlerId, -1L, null, new long[0]);
        addVersionData(deleted);
        return deleted;
    }

    public synchronized void addVersionData(VersionData versionData) {
        versionDatas.add(versionData);
    }

    /**
     * Timestamps act as version keys. The first match in list order wins, and null means no match.
     */
    public synchronized VersionData getVersionData(long timestamp) {
        for (VersionData data : versionDatas) {
            if (data.getTimestamp() == timestamp) {
                return data;
            }
        }
        return null;
    }

    public synchronized VersionData getLastVersionData() {
        if (! versionDatas.isEmpty()) {
            try {
                return versionDatas.get(versionDatas.size() - 1);
            }
            catch (Exception e) {
                return null;
            }
        }

        return null;
    }

    public synchronized boolean contains(long timestamp) {
        return getVersionData(timestamp) != null;
    }

    public synchronized void removeVersionData(long timestamp) throws IOException {
        if (!contains(timestamp)) {
            log.debug("FH:: Remove: VersionData NOT found - fileId={}, timestamp={}", getFileId(), timestamp);
            return;
        }

        Version last = getLastVersionData();
        // The last version is the base of no later block info, so it can be dropped without
        // rebuilding anything.
        if (last != null && last.getTimestamp() == timestamp) { // remove of last version, simply remove it
            log.trace("FH:: Remove of last version, simply remove it - fileId={}, timestamp={}", getFileId(), timestamp);
            versionDatas.remove(versionDatas.size() - 1);
            return;
        }
        
        TLongHashSet toRemove = new TLongHashSet(1);
        toRemove.add(timestamp);
        removeVersionDatas(toRemove);
    }
    
    public synchronized void removeVersionDatas(Collection<VersionData> versionsToRemove) throws IOException {
        TLongHashSet toRemove = new TLongHashSet(versionsToRemove.size());
        for (VersionData version : versionsToRemove) {
            toRemove.add(version.getTimestamp());
        }
        removeVersionDatas(toRemove);
    }

    /**
     * Rebuilds the list in place. Versions before the first removed one are kept unchanged. Every
     * later kept version gets new block info, because its stored info is relative to a predecessor
     * that may be gone. Example: with A, B, C and B removed, A is kept, B is skipped, and C is
     * rebuilt from full(A) to full(C).
     */
    private void removeVersionDatas(TLongHashSet timestampsToRemove) throws IOException {

        if (log.isTraceEnabled()) {
            log.trace("FH:: removeVersionData(): #timestampsToRemove={}; {}", timestampsToRemove.size(), this);
        }
        boolean rebuild = false;
        long[] prevBlockList = null;
        long[] blockList = null;

        // Works from a copy because addVersionData appends to versionDatas, which is emptied here
        // and refilled in order.
        Collection<VersionData> copy = new ArrayList<VersionData>(versionDatas);
        versionDatas.clear();
        try {
            for (VersionData vData : copy) {
                // Lets the Control end the scan between versions by throwing.
                check();

                // Advances the full block list from the stored block info before the removal test,
                // so the replay also passes through removed versions.
                blockList = buildBlockList(blockList, vData);

                if (timestampsToRemove.contains(vData.getTimestamp())) {
                    if (log.isTraceEnabled()) {
                        log.trace("FH:: removeVersionData(): Found version to remove - vData={}, rebuild set to TRUE; {}",
                                  vData, this);
                    }
                    rebuild = true;
                    // prevBlockList stays at the last kept version
                    continue;
                }
                else if (!rebuild) {
                    // add vData - prior to version to be removed
                    if (log.isTraceEnabled()) {
                        log.trace("FH:: removeVersionData(): DON'T rebuild - Adding vData={}; {}",
                                  vData, this);
                    }
                    addVersionData(vData);
                }
                else { // rebuild blockList
                    if (log.isTraceEnabled()) {
                        log.trace("FH:: removeVersionData(): REBUILD - Adding vData={}, blockList.len={}, prevBlockList.len={}; {}",
                                  vData,
                                  blockList != null ? blockList.length : -1,
                                  prevBlockList != null ? prevBlockList.length : -1,
                                  this);
                    }
                    // New instructions turn the last kept version's full list into this version's
                    // full list. vData itself is passed as the Version.
                    VersionData versionData = newVersionData(vData, vData.getHandlerId(), vData.getMetadataBlockNumber(),
                                                             vData.getSourceBlocksChecksum(), prevBlockList, blockList);
                    addVersionData(versionData);
                }
                // Not reached for removed versions because of the continue, so prevBlockList
                // always holds the full list of the last version kept.
                prevBlockList = blockList;
            }
        }
        catch (IOException e) {
            versionDatas.clear();
            versionDatas.addAll(copy);
            throw e;
        }
        catch (RuntimeException e) {
            versionDatas.clear();
            versionDatas.addAll(copy);
            String msg = "FH:: Exception removing version data! " + e + ", " + this;
            log.warn(msg, new DebugException(msg, e));
            throw new IOException(msg, e);
        }
    }

    public synchronized int getNumVersions() {
        return versionDatas.size();
    }

    /**
     * Copies the list only, so the VersionData objects are shared.
     */
    public synchronized ArrayList<VersionData> getAllVersionDatas() {
        return new ArrayList<VersionData>(versionDatas);
    }

    public synchronized long[] getLatestBlockList() throws ControlException {
        VersionData last = getLastVersionData();
        if (last != null) {
            return getBlockList(last.getTimestamp());
        }
        return null;
    }

    /**
     * Uses each Version in the FileHistory in turn until the whole blockList is built, including and from the oldest version.
     * Returns null if no version has the given timestamp.
     */
    public synchronized long[] getBlockList(long timestamp) throws ControlException {
        return getBlockList(control, versionDatas, timestamp);
    }

    public static long[] getBlockList(List<VersionData> versionDatas, long timestamp) throws ControlException {
        return getBlockList(null, versionDatas, timestamp);
    }

    /**
     * Replays every version from the oldest until the timestamp matches. The list is only correct
     * if versionDatas is in the order the versions were built. Returns null when no version
     * matches or when a RuntimeException occurs.
     */
    private static long[] getBlockList(Control control, List<VersionData> versionDatas, long timestamp) throws ControlException {
        long[] blockList = null;
        long vTimestamp = 0;
        VersionData version = null;
        try {
	        for (VersionData versionData : versionDatas) {
		        version = versionData;
		        vTimestamp = version.getTimestamp();
		        blockList = buildBlockList(control, blockList, version);
		        if (version.getTimestamp() == timestamp) {
			        return blockList;
		        }
	        }
	        return null;
        }
        catch (RuntimeException e) {
            String msg = "FH:: Exception getting block list! " + e;
            StringBuilder b = new StringBuilder(msg);
            // Dumps array contents only for index errors, where the partial list and the failing
            // block info show the mismatch.
            if (e instanceof ArrayIndexOutOfBoundsException) {
                b.append("; blockList=").append(Arrays.toString(blockList));
                b.append("; vTimestamp=").append(vTimestamp);
                b.append("; versionData=").append(version);
                if (version != null) {
                    b.append("; versionData.blockInfo=").append(Arrays.toString(version.getBlockInfo()));
                }
            }
            log.warn(msg, new DebugException(b.toString(), e));
            blockList = null;
        }

        return blockList;
    }

    /**
     * Build the block list incrementally
     */
    public long[] buildBlockList(long[] existingBlockList, VersionData versionData) throws ControlException {
        return buildBlockList(control, existingBlockList, versionData);
    }

    /**
     * The first version's block info is taken as its block list unchanged. Each later one is
     * applied to the list built so far.
     */
    private static long[] buildBlockList(Control control, long[] existingBlockList, VersionData versionData)
            throws ControlException {
        long[] blockInfo = versionData.getBlockInfo();
        if (existingBlockList == null) {
            existingBlockList = blockInfo;
        }
        else {
            existingBlockList = BlockListUtility.buildBlockList(control, existingBlockList, blockInfo);
        }

        return existingBlockList;
    }

    public synchronized void clear() {
        versionDatas.clear();
    }

    /**
     * Iterate on versions, build the blockList and place all block numbers in a set.
     * @return Distinct block numbers for this FileHistory.
     */
    public synchronized TLongHashSet getDistinctBlockNumbers(boolean includeMetadataBlocks) throws IOException {
        // Union of every version's full block list. It returns null, not an empty set, when there
        // are no versions or a RuntimeException occurs. Sizing comes from the first version's list
        // length.
        final float LOAD_FACTOR = 0.95f;
        TLongHashSet distinctBlockNums = null;
        long[] blockList = null; // recreate block list for each version
        try {
            for (VersionData versionData : versionDatas) {
                check();
    
                blockList = buildBlockList(blockList, versionData);
                if (distinctBlockNums == null) {
                    distinctBlockNums = new TLongHashSet(blockList.length, LOAD_FACTOR); // NOTE: need to initialize
                    // it.
                }
                for (long l : blockList) {
                    distinctBlockNums.add(l);
                }
    
                // add the metadata block
                if (includeMetadataBlocks && !versionData.isDeleted()) {
                    long metadataBlockNumber = versionData.getMetadataBlockNumber();
                    if (metadataBlockNumber > -1L) {
                        distinctBlockNums.add(metadataBlockNumber);
                    }
                }
            }
        }
        catch (RuntimeException e) {
            String msg = "FH:: Exception getting distinct block numbers! " + e + ", " + this;
            log.warn(msg, new DebugException(msg, e));
            distinctBlockNums = null;
        }
        return distinctBlockNums;
    }

    /**
     * @return block numbers for all metadata blocks for this FileHistory.
     */
    public synchronized TLongHashSet getMetadataBlockNumbers() {
        TLongHashSet distinctBlockNums = new TLongHashSet();
        for (VersionData versionData : versionDatas) {

            if (!versionData.isDeleted()) {
                long metadataBlockNumber = versionData.getMetadataBlockNumber();
                if (metadataBlockNumber > -1L) {
                    distinctBlockNums.add(metadataBlockNumber);
                }
            }
        }

        return distinctBlockNums;
    }

    /**
     * Find the bad versions based on the bad blocks passed.
     * 
     * @param badBlocks
     * @return ArrayList<VersionData> of versions with bad blocks
     */
    public synchronized List<VersionData> getVersionDatasWithBadBlocks(TLongHashSet badBlocks) throws IOException {
        if (log.isTraceEnabled()) {
            log.trace("FH:: Looking for bad versions. #badBlocks={}; {}", badBlocks.size(), this);
        }
        List<VersionData> toRemove = new ArrayList<VersionData>();
        try {
            int numGoodVersions = 0;
            int count = 0;
            long[] blockList = null; // recreate block list for each version
            for (VersionData versionData : versionDatas) {
                count++;
                check();
                if (log.isTraceEnabled() && count % 100 == 0) {
                    log.trace("FH:: Looking for bad versions... count={}, numGoodVersions={}; {}", count, numGoodVersions, this);
                }
    
                blockList = buildBlockList(blockList, versionData);
                boolean bad = hasBadBlocks(blockList, badBlocks);
                if (bad) {
                    toRemove.add(versionData);
                }
                else if (!versionData.isDeleted()) {
                    numGoodVersions++;
                }
            }
            // retain at least one good version on FN if possible
            if (numGoodVersions <= 0) {
                toRemove = null; // could not find a good version, purge it all from this FN
            }
        }
        catch (RuntimeException e) {
            toRemove = null;
            String msg = "FH:: Exception getting versions w/ bad blocks! " + e + ", " + this;
            log.warn(msg, new DebugException(msg, e));
        }
        return toRemove;
    }

    /**
     * Find and return the duplicate versions, if any exist.
     */
    public synchronized DuplicateVersionResult getDuplicateVersionDatas() throws IOException {
        DuplicateVersionResult result = new DuplicateVersionResult();
        try {
            int numGoodVersions = 0;
            int count = 0;
            VersionData previous = null;
            boolean duplicateDetected = false;
            for (VersionData versionData : versionDatas) {
                count++;
                check();
                if (log.isTraceEnabled() && count % 100 == 0) {
                    log.trace("FH:: Looking for duplicate versions... count={}, numGoodVersions={}; {}", count,
                              numGoodVersions, this);
                }

                boolean duplicate = duplicateDetected || isDuplicate(versionData, previous);
                if (duplicate) {
                    if (!duplicateDetected) {
                        result.duplicateVersion = versionData;
                        log.info("FH: Duplicate version detected. versionData={}, previous={}; {}", versionData, previous, this);
                    }

                    // every version from the first duplicate on is removed
                    duplicateDetected = true;
                    result.toRemove.add(versionData);
                }
                else if (!versionData.isDeleted()) {
                    numGoodVersions++;
                }
                previous = versionData;
            }
            // retain at least one good version on FN if possible
            if (numGoodVersions == 0) {
                result.toRemove = null; // could not find a good version, purge it all from this FN
            }
        }
        catch (RuntimeException e) {
            String msg = "FH:: Exception getting duplicate versions! " + e + ", " + this;
            log.warn(msg, new DebugException(msg, e));
            result = null;
        }
        return result;
    }

    /**
     * Used to identify duplicate versions that belong on the same node. They should really have the same
     * size, modified date, and block infos. They should also be close enough to be taken in the same backup run or close second.
     */
    private boolean isDuplicate(VersionData v1, VersionData v2) {
        // A version with no predecessor is never a duplicate.
        if (v1 == null || v2 == null) {
            return false;
        }

        if ((v1.getSourceLength() == v2.getSourceLength())
            && (v1.getSourceLastModified() == v2.getSourceLastModified())
            && !v1.isDirectory() && !v2.isDirectory()
            && isBackupClose(v1, v2)
            && !bothAreEntireFile(v1, v2)
            && (hasRangeIndicator(v1) || hasRangeIndicator(v2))) {

	        return Arrays.equals(v1.getBlockInfo(), v2.getBlockInfo());
        }
        return false;
    }

    /**
     * Duplicate versions need to be less than 24 hours apart.
     */
    private boolean isBackupClose(VersionData v1, VersionData v2) {
        long diff = Math.abs(v1.getTimestamp() - v2.getTimestamp());
        return diff < 86400000L; // 24 hours
    }

    private boolean bothAreEntireFile(VersionData v1, VersionData v2) {
        long[] bi1 = v1.getBlockInfo();
        long[] bi2 = v2.getBlockInfo();
        // Two equal two-entry block infos do not count as a duplicate on their own.
        return (bi1.length == 2) && (bi2.length == 2) && Arrays.equals(bi1, bi2);
    }

    /**
     * A range indicator is represented as negative longs in the block info. The ranges exist if there's more
     * than the primary length number in the block info.
     */
    private boolean hasRangeIndicator(VersionData vd) {
        long[] blockInfo = vd.getBlockInfo();
        // A single-entry block info never counts as a range, even if negative.
        if (blockInfo.length > 1) {
	        for (long info : blockInfo) {
		        if (info < 0) {
			        return true;
		        }
	        }
        }
        return false;
    }

    private boolean hasBadBlocks(long[] blockList, TLongHashSet badBlocks) {
	    for (long blockNumber : blockList) {
		    if (badBlocks.contains(blockNumber)) {
			    return true;
		    }
	    }
        return false;
    }

    /**
     * Sums every version, deleted ones included.
     */
    public synchronized long getTotalSourceSize() {
        long sourceSize = 0;
	    for (VersionData version : versionDatas) {
		    sourceSize += version.getSourceLength();
	    }
        return sourceSize;
    }

    /**
     * Must equal exactly the bytes toBytes writes, since the buffer has fixed size and overflow
     * throws BufferOverflowException.
     */
    private synchronized int toBytesLength() {
        int totalVersionDataLength = 0;
        for (VersionData vData : versionDatas) {
            totalVersionDataLength += vData.toVersionDataBytesLength();
        }
        return HEADER_SIZE + totalVersionDataLength;
    }

    public synchronized ByteBuffer toBytes() throws IOException {
        ByteBuffer buf = ByteBuffer.allocate(toBytesLength());
        // Header order must match HEADER_SIZE: magic, format version 2, file id, checksum.
        buf.putShort((short) 4242);
        buf.putShort((short) 2);
        buf.put(getFileId().array()); // 16 bytes
        buf.put(MD5Value.toNullBytes(getFileManifestEntryChecksum())); // 16 bytes
        for (VersionData vData : versionDatas) {
            vData.toVersionDataBytes(buf);
        }
        // Resets the position to 0 so compression reads from the header onward.
        buf.rewind();

        return CompressUtility.compressZlibWithBestSpeed(buf);
    }

    private void check() throws IOException {
        if (control != null) {
            control.check();
        }
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("FileHistory[");
        b.append(super.toString());
        b.append(", #versionDatas = ").append(versionDatas.size());
        b.append("]");
        return b.toString();
    }

    private String toDebugString() {
        StringBuilder b = new StringBuilder();
        // Lock is reentrant, so calling this from the synchronized dump does not block.
        synchronized (this) {
            for (VersionData vd : versionDatas) {
                b.append(getFileId().asHex()).append(" ").append(vd.toDebugString()).append("\n");
            }
        }
        b.append("\n");

        return b.toString();
    }

    /**
     * dump the all versions for this fileId
     */
    public synchronized void dump(OutputStream out) throws IOException {
        // Encodes with the platform default charset.
        byte[] bytesToWrite = toDebugString().getBytes();
        out.write(bytesToWrite);
    }

    /**
     * Result of looking for duplicate versions.
     */
    public static final class DuplicateVersionResult {
        private Version duplicateVersion;
        private List<VersionData> toRemove = new ArrayList<VersionData>();

        public boolean hasDuplicate() {
            return duplicateVersion != null;
        }

        public Version getDuplicateVersion() {
            return duplicateVersion;
        }

        public List<VersionData> getToRemove() {
            return toRemove;
        }
    }
}
