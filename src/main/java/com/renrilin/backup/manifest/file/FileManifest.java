package com.renrilin.backup.manifest.file;

import com.renrilin.backup.BackupCiphers;
import com.renrilin.backup.manifest.AgentManifest;
import com.renrilin.backup.manifest.ArchiveMetadataEntryHandler;
import com.renrilin.backup.manifest.FMFReportEntry;
import com.renrilin.backup.manifest.FileHistory;
import com.renrilin.backup.manifest.FileVersion;
import com.renrilin.backup.manifest.FileVersionSetBatch;
import com.renrilin.backup.manifest.ReportParams;
import com.renrilin.backup.manifest.SecureBackupFile;
import com.renrilin.backup.manifest.SecureFileVersion;
import com.renrilin.backup.manifest.Version;
import com.renrilin.backup.manifest.VersionData;
import com.renrilin.backup.manifest.VersionHistory;
import com.renrilin.crypto.CryptoException;
import com.renrilin.crypto.MD5Value;
import com.renrilin.indexfile.BplusTreeIndexFile;
import com.renrilin.indexfile.IIndexFile;
import com.renrilin.io.CompressionIOException;
import com.renrilin.io.ControlException;
import com.renrilin.io.DataFile;
import com.renrilin.io.FileUtilityService;
import com.renrilin.io.IOIterator;
import com.renrilin.io.IOStrategy;
import com.renrilin.io.IOStrategyFactory;
import com.renrilin.io.ProgressControl;
import com.renrilin.io.path.FileId;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.os.file.FileStat;
import com.renrilin.regex.TimeLimitedPattern;
import com.renrilin.throttle.IThrottlerInstance;
import com.renrilin.utils.ByteArray;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.SizedMap;
import com.renrilin.utils.Stopwatch;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.TimeoutException;
import java.util.function.Consumer;
import java.util.regex.Pattern;

public class FileManifest implements IFileManifest {

    static final Logger log = LoggerFactory.getLogger(FileManifest.class);

    /**
     * Key length for the parent-child B+tree index, twice the 16-byte file id width; the file-id
     * index is keyed on FILE_ID_SIZE instead.
     */
    static final int PARENT_CHILD_INDEX_KEY_LEN = 32;
    /**
     * Marker written into the file-id slot of a record that has been removed; isRemoved and
     * removeDuplicate compare against it.
     */
    static final FileId REMOVED_FILE_ID = new FileId(MD5Value.NULL);

    // Header fields sizes
    private static final int FILE_ID_SIZE = 16;
    private static final int PARENT_FILE_ID_SIZE = 16;
    private static final int TYPE_SIZE = Byte.BYTES;
    private static final int VERSION_SIZE = 41;
    private static final int FH_DATA_POS_SIZE = Long.BYTES;
    private static final int FH_DATA_LEN_SIZE = Integer.BYTES;
    private static final int PATH_LEN_SIZE = Short.BYTES;
    /**
     * The fixed header adds up to 16 + 16 + 1 + 41 + 8 + 4 + 2 = 88 bytes. Each record is these 88
     * bytes followed by its encoded path, whose length sits in the final short, so a record with a
     * 40-byte path spans 128 bytes and the next record starts right after it.
     */
    public static final int FIXED_PORTION_SIZE = 
        FILE_ID_SIZE
        + PARENT_FILE_ID_SIZE 
        + TYPE_SIZE
        + VERSION_SIZE
        + FH_DATA_POS_SIZE
        + FH_DATA_LEN_SIZE
        + PATH_LEN_SIZE;

    // Header fields offsets
    static final int FILE_ID_POS = 0;
    /**
     * Offsets are cumulative sums of the sizes above: parent id at 16, type at 32, latest version
     * at 33, history position at 74, history length at 82, path length at 86 and path bytes at 88,
     * which equals FIXED_PORTION_SIZE.
     */
    private static final int PARENT_FILE_ID_POS = FILE_ID_POS + FILE_ID_SIZE;
    public static final int TYPE_POS = PARENT_FILE_ID_POS + PARENT_FILE_ID_SIZE; 
    public static final int LATEST_VERSION_POS = TYPE_POS + TYPE_SIZE;
    /**
     * The history position (a long) and length (an int) are adjacent, so getFileHistoryPointer
     * reads both with one 12-byte get starting here.
     */
    public static final int FH_DATA_POS_POS = LATEST_VERSION_POS + VERSION_SIZE;
    public static final int FH_DATA_LEN_POS = FH_DATA_POS_POS + FH_DATA_POS_SIZE;
    public static final int PATH_LEN_POS = FH_DATA_LEN_POS + FH_DATA_LEN_SIZE;
    static final int PATH_POS = PATH_LEN_POS + PATH_LEN_SIZE;

    private static final String CSV_EXT = ".csv";

    public static final String INDEX_EXT = "x";
    public static final String PARENT_CHILD_EXT = "p";
    public static final String STATS_EXT = "s";
    public static final String INDEXING_TODO_LIST_EXT = "l";

    /**
     * Suffixes for compaction's temporary output and for the originals parked under other names
     * while the compacted set is renamed into place.
     */
    private static final String TMP_COMPACT_EXT = ".compacttmp";

    private static final String SAVE_COMPACT_EXT = ".compactsave";
    /**
     * Pointer position meaning the record has no saved history; saveFileHistory overwrites in
     * place only when the previous position is above it.
     */
    static final int NO_FILE_HISTORY_POS = -1;

    protected static final FileId FIRST_FILE_ID = new FileId(new byte[] { (byte) 0x80, (byte) 0x80, (byte) 0x80, (byte) 0x80,
        (byte) 0x80, (byte) 0x80, (byte) 0x80, (byte) 0x80, (byte) 0x80, (byte) 0x80, (byte) 0x80, (byte) 0x80,
        (byte) 0x80, (byte) 0x80, (byte) 0x80, (byte) 0x80 });
    /**
     * Holds the stored counts of saved files and entries; getters read them from here, and only
     * calcStats rescans the data file to rebuild them.
     */
    private final FMFStatsFile statsFile;

    /**
     * Holds the serialized FileHistory records; each record in the data file points into it by
     * position and length.
     */
    private final DataFile historyDataFile;

    /**
     * Wraps the file-id index, which maps an id to a data-file position, and the parent-child
     * index; lookups that throw IndexingRequiredException notify the handler instead of failing
     * the call.
     */
    private final FMFIndexes indexes;

    private final FileManifestDataFile dataFile;

    /**
     * Given msgR so that repair messages carry the same prefix and manifest description as the
     * ones logged here.
     */
    private final FileManifestRepair fmfRepair;
    
    private final LegacyIndexingTodoListFile indexingTodoList;
    /**
     * Optional listener for clears, corruption, removed entries and needed reindexing; every use
     * here checks it for null first.
     */
    IFileManifestHandler handler;
    /**
     * One serialization buffer is reused for every write; writeEntry is not synchronized itself,
     * and each shown caller of it holds this object's monitor.
     */
    private final FMFEntryBuffer entryWriteBuf = new FMFEntryBuffer();
    private final long archiveGuid;

    /**
     * Shared with the indexes and with the temporary manifest that compact creates; while its
     * repair flag is set, writeEntry refuses to write.
     */
    private final FileManifestState fileManifestState;
    protected FileUtilityService fileUtilityService = new FileUtilityService();

    /**
    * Constructor
    * @param fmfFileName the path to fmf file.
    * @param hdFileName the path to hdf file.
    * @param archiveGuid the archive guid.
    * @param fileManifestState the file manifest state
    */
    public FileManifest(String fmfFileName, String hdFileName, long archiveGuid, FileManifestState fileManifestState) {
        // Derives the index, parent-child and stats file names by appending their suffixes to the
        // fmf file name.
        this(fmfFileName, hdFileName, 
                fmfFileName + INDEX_EXT, 
                fmfFileName + PARENT_CHILD_EXT, 
                fmfFileName + STATS_EXT, 
                archiveGuid,
                fileManifestState);
        
    }
    
    public FileManifest(String fmfFileName, 
                    String hdFileName, 
                    String indexFileName, 
                    String parentChildFileName, 
                    String statsFileName,
                    long archiveGuid,
                    FileManifestState fileManifestState) {
        // Both the data and history files are accessed through strategies created without a cache.
        this(fmfFileName,
                new IOStrategyFactory().createStrategyWithoutCache(fmfFileName),
                new IOStrategyFactory().createStrategyWithoutCache(hdFileName),
                indexFileName,
                parentChildFileName,
                statsFileName,
                archiveGuid,
                fileManifestState);
    }
    
    public FileManifest(String fmfFileName, 
                    IOStrategy fmfStrategy,
                    IOStrategy hdFileStrategy,
                    long archiveGuid,
                    FileManifestState fileManifestState) {
        this(fmfFileName, 
                fmfStrategy,
                hdFileStrategy,
                fmfFileName + INDEX_EXT, 
                fmfFileName + PARENT_CHILD_EXT, 
                fmfFileName + STATS_EXT, 
                archiveGuid,
                fileManifestState);
    }

    /**
    * Consolidated Constructor
    * @param fmfFileName the path to fmf file.
    * @param fmfStrategy the IO strategy for accessing fmf data file.
    * @param hdFileStrategy the IO strategy for accessing the hdf file.
    * @param indexFileName the path to the index file.
    * @param parentChildFileName the path to parent-child file.
    * @param statsFileName the path to statistic file.
    * @param archiveGuid the archive guid.
    * @param fileManifestState the file manifest state
    */
    public FileManifest(String fmfFileName, 
                    IOStrategy fmfStrategy,
                    IOStrategy hdFileStrategy,
                    String indexFileName, 
                    String parentChildFileName, 
                    String statsFileName,
                    long archiveGuid,
                    FileManifestState fileManifestState) {
        // Only builds the objects; no file is opened until open() is called.
        this.dataFile = new FileManifestDataFile(fmfStrategy);
        this.statsFile = new FMFStatsFile(statsFileName);

        this.historyDataFile = new DataFile(hdFileStrategy);
        this.indexingTodoList = new LegacyIndexingTodoListFile(fmfFileName + INDEXING_TODO_LIST_EXT);
        this.archiveGuid = archiveGuid;
        this.fileManifestState = fileManifestState;
        // The file-id index is keyed on the 16-byte id, the parent-child index on the 32-byte key.
        IIndexFile fmxFile = new BplusTreeIndexFile(indexFileName, FILE_ID_SIZE);
        IIndexFile fmpFile = new BplusTreeIndexFile(parentChildFileName, PARENT_CHILD_INDEX_KEY_LEN);
        this.indexes = new FMFIndexes(this, fmxFile, fmpFile, statsFile, this.fileManifestState);
        
        this.fmfRepair = new FileManifestRepair(dataFile, historyDataFile, this::msgR);
        
    }

    public FileManifestState getFileManifestState() {
        return this.fileManifestState;
    }

    /**
     * May be left unset; every notification path checks for null.
     */
    void setModifiedHandler(IFileManifestHandler handler) {
        this.handler = handler;
    }

    /**
     * Hands out the internal indexes and data file directly, without taking this object's monitor,
     * so callers must coordinate with the synchronized methods themselves.
     */
    public FMFIndexes unsafeGetIndexes() {
        return this.indexes;
    }

    public FileManifestDataFile unsafeGetDataFile() {
        return this.dataFile;
    }

    public File getPath() {
        return this.dataFile.getPath();
    }

    /**
     * The data file's open state guards the whole sequence, so a second call does nothing. Data,
     * stats and history are opened before initStats, which reads the data size and the stored
     * counts, and the indexes are opened last.
     */
    @Override
    public final synchronized FileManifest open() throws IOException {
        if (!this.dataFile.isOpen()) {
            this.dataFile.open();
            this.statsFile.open();
            historyDataFile.open();
            initStats(false);
            this.indexes.open();
        } 
        return this;
    }
    
    @Override
    public void close() {
        // Closes each of the five parts in turn, without checking whether they were open.
        this.dataFile.close();
        this.historyDataFile.close();
        this.indexes.close();
        this.indexingTodoList.close();
        this.statsFile.close();
    }

    @Override
    public void checkOpen() throws IOException {
        this.dataFile.checkOpen();
        
    }

    /**
    * Initialize FMF stats.
    * @param clear if the stats file need to be cleared.
    * @throws IOException when the storage system failed
    */
    @Override
    public final synchronized void initStats(boolean clear) throws IOException {
        // With clear set the counts are zeroed first, so the check below rebuilds them whenever
        // the data file still holds records.
        if (clear) {
            statsFile.setStats(0, 0);
        }
        // recalculate the stats when they disagree with whether the fmf is empty
        FMFStats fmfStats = this.statsFile.getStats();
        boolean fmfEmpty = getDataSize() == 0;
        boolean statsEmpty = fmfStats.numEntries == 0 && fmfStats.numSavedFiles == 0;
        // Counts are rebuilt only when they disagree with the data file on emptiness: a 0-byte
        // data file with stored counts of 5, or a non-empty file with counts of 0 and 0, triggers
        // a full calcStats scan; counts that agree are kept as they are.
        if (fmfEmpty != statsEmpty) {
            log.info("rebuilding stats, fmfEmpty={}, numEntries={}, numSavedFiles={}", fmfEmpty, fmfStats.numEntries,
                fmfStats.numSavedFiles);
            calcStats();
        }
    }

    /**
    * Truncate the fmf data file to the given size, clear the indexes and reset the stats.
    * @throws IOException when the storage system failed
    */
    @Override
    public synchronized void truncate(long size) throws IOException {
        // After the data file is cut, the indexes are cleared; only an empty file gets fresh
        // indexes at once, otherwise they stay cleared. The stats are then zeroed and rebuilt by
        // scanning whatever remains.
        this.dataFile.truncate(size);
        this.indexes.clearIndexes();
        if (size == 0) {
            this.indexes.buildIndexes(null);
        }
        initStats(true);
    }

    /**
    * Clear out the content of this file manifest class.
    * @throws IOException when the storage system failed
    */
    @Override
    public final synchronized void clear() throws IOException {
        // Unlike truncate, the indexes are cleared without being rebuilt, and the handler is told
        // once everything has been emptied.
        this.dataFile.clear();
        this.historyDataFile.clear();
        this.indexingTodoList.clear();
        log.info("clearing indexes while clearing FMF, {}", this);
        this.indexes.clearIndexes(false);
        if (handler != null) {
            handler.fileManifestCleared();
        }
    }
    
    void corrupted() throws IOException {
        // Raising the repair flag makes every later writeEntry call skip its write and call back
        // here, until repair clears the flag.
        this.fileManifestState.setRepair(true);
        if (handler != null) {
            handler.fileManifestCorrupted();
        }
    }

    /**
    * Check if indexing maintenance is required. If so, the handler is
    * notified that indexing is required.
    * @return true if the maintenance is required otherwise false.
    */
    @Override
    public boolean isMaintenanceRequiredForIndexing() {
        // An IOException from notifying the handler is dropped so that the caller still gets true.
        if (indexes.reindexRequired()) {
            try {
                handleIndexingRequired();
            } catch (IOException e) {
                // ignore
            }
            return true;
        }
        return false;
    }

    /**
    * Delete this file manifest and its index.
    * @return true if the FMF is deleted, false otherwise.
    */
    @Override
    public final boolean delete() {
        // Each delete result goes into its own variable, so all five files are attempted even when
        // an earlier one fails; the result is true only if every delete succeeded.
        boolean dataFileDeleted = dataFile.delete();
        boolean historyFileDeleted = historyDataFile.delete();
        boolean indexesDeleted = indexes.deleteIndexes();
        boolean statsFileDeleted = statsFile.delete();
        boolean todoListDeleted = indexingTodoList.delete();
        return dataFileDeleted && historyFileDeleted && indexesDeleted && statsFileDeleted && todoListDeleted;
    }

    /**
    * Returns the total length of the data, history and indexing todo list files.
    */
    @Override
    public long length() {
        // The index and stats files are not counted.
        long length = dataFile.length() + historyDataFile.length() + indexingTodoList.length();
        return length;
    }

    boolean areFmfAndHdfEmpty() {
        return dataFile.length() == 0 && historyDataFile.length() == 0;
    }

    @Override
    public final synchronized void saveSecureBackupFileVersionAndFileHistory(SecureFileVersion svf, FileHistory fileHistory)
        throws IOException {
        // An existing record is reused, and moved to the end if its path length changed; otherwise
        // a new record is appended at the current data size and indexed by writeEntry. compact
        // relies on this to copy records into an empty manifest.
        boolean newFile = false;
        FileManifestEntry entry = getEntryFromExisting(svf);
        if (entry == null) {
            newFile = true;
            long position = getDataSize();
            entry = newFileManifestEntry(position, svf);
        }
        writeEntry(entry, newFile, fileHistory, true);
    }

    @Override
    public final synchronized void saveRemovedEntry(SecureBackupFile sbf) throws IOException {
        // Builds a version that is already deleted at the current time and appends it as a fresh
        // record.
        long now = System.currentTimeMillis();
        Version version = new Version(now, 0, 0, null, sbf.getFileType());
        version.deleted(now);
        SecureFileVersion sfv = new SecureFileVersion(sbf, version);
        long position = getDataSize();
        FileManifestEntry entry = newFileManifestEntry(position, sfv);
        // newFile is false, so the record is neither indexed nor counted as a saved file; the
        // stats then gain one entry and no saved file, unlike the (1, 1) a new file gets.
        writeEntry(entry, false, null, true);
        this.statsFile.adjustStats(0, 1);
    }

    @Override
    public final synchronized boolean saveSecureBackupFileVersionData(SecureFileVersion svf, VersionData versionData,
        boolean indexingEnabled) throws IOException {
        // The indexingEnabled flag is not passed on, and the saved history is handed to a consumer
        // that ignores it.
        return saveSecureBackupFileVersionData(svf, versionData, fileHistory -> {
        });
    }

    @Override
    public synchronized boolean saveSecureBackupFileVersionData(SecureFileVersion svf, VersionData versionData,
        Consumer<FileHistory> fileHistoryConsumer) throws IOException {
        FileHistory fileHistory = null;
        FileManifestEntry entry = getEntryFromExisting(svf);
        boolean newFile;
        // An existing record brings its stored history so the new version is appended to it; a new
        // record starts with an empty history for its id.
        if (entry != null) {
            newFile = false;
            fileHistory = getFileHistory(entry.getFileHistoryPointer());
        } else {
            newFile = true;
            long position = getDataSize();
            entry = newFileManifestEntry(position, svf);
        }
        if (fileHistory == null) {
            fileHistory = new FileHistory(svf.getFileId());
        }
        if (versionData == null) {
            /* 
             * No version data: the version must be deleted,
             * add a DELETED version data to the FH 
             */
            Version version = svf.getVersion();
            // A null versionData is accepted only for a deleted version. The deleted marker reuses
            // the handler id of the latest stored version data, or 4 when the history has none.
            Preconditions.checkArgument(version.isDeleted());
            short handlerId = 4;
            VersionData last = fileHistory.getLastVersionData();
            if (last != null) {
                handlerId = last.getHandlerId();
            }
            versionData = fileHistory.addDeletedVersionData(version, handlerId);
        } else {
            fileHistory.addVersionData(versionData);
        }
        // The version being saved and the version data just added must serialize to the same
        // version bytes, or nothing is written.
        Preconditions.checkArgument(ByteArray.equals(svf.getVersion().toVersionBytes(), versionData.toVersionBytes()));
        writeEntry(entry, newFile, fileHistory, true);
        // The consumer sees the history only after the record and history were written; it is not
        // called if writeEntry throws.
        fileHistoryConsumer.accept(fileHistory);
        return newFile;
    }

    @Override
    public void write(ByteBuffer src, long position) throws IOException {
        // Raw write into the data file at the given position; it skips validation, history, stats
        // and indexes.
        dataFile.write(src, position);
    }

    /**
     * Looks up the record for the version's file id and prepares it for rewriting. It returns null
     * when no record exists or the stored record is corrupt, which makes the caller append a new
     * one.
     */
    private FileManifestEntry getEntryFromExisting(SecureFileVersion svf) throws IOException {
        FileManifestEntry existingEntry = null;
        // a corrupted existing entry is treated as missing
        try {
            SecureBackupFile backupFile = svf.getBackupFile();
            FileId fileId = backupFile.getFileId();
            existingEntry = getEntry(fileId);
            if (existingEntry != null) {
                // double check we got the right FMF entry
                FileId foundFileId = existingEntry.getFileId();
                // A record whose id differs from the one looked up means the index is stale; the
                // indexes are cleared before failing, so later lookups cannot reach the wrong
                // record.
                if (!fileId.equals(foundFileId)) {
                    indexes.clearIndexes();
                    throw new IOException("Unexpected fileId found when writing an existing backup file!  Indexes cleared! - "
                        + "svf=" + svf + ", existingEntry=" + existingEntry + ", " + this);
                }
                //we need to update position info if pathBytes len changed
                short existingPathLen = existingEntry.getVariablePathStructureLength();
                short newPathLen = (short) backupFile.getEncPathTypeStructureLength();
                // A record's size depends on its path length, so a record whose path grew or
                // shrank cannot be overwritten in place; it is moved to the current end of the
                // data file instead.
                if (existingPathLen != newPathLen) {
                    log.debug("New path bytes length is different than existing.  Cannot reuse FMF entry " + svf + ", " + this);
                    long position = getDataSize();
                    existingEntry.setNewPosition(position);
                }
                // The record keeps its stored history pointer but takes the caller's newer
                // version.
                existingEntry.secureFileVersion = svf; // use most updated version
            }
        } catch (CorruptFileManifestException e) {
            log.warn("Existing entry was corrupted, returning null. " + e + ", " + svf + ", " + this);
            return null;
        }
        return existingEntry;
    }

    /**
     * Sets the metadata block and source last-modified time of the file's latest version (entry and history); a file
     * with no entry or no version is left alone.
     */
    public final synchronized void updateMetadata(FileId fileId, long metadataBlockNumber, long sourceLastModified)
        throws IOException {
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
        // Both the history's latest version data and the record's own version get the new source
        // time, keeping the two in step.
        entry.secureFileVersion.getVersion().setSourceLastModified(sourceLastModified);
        // Rewritten as an existing file, so the stats and indexes are left unchanged.
        writeEntry(entry, false, fileHistory, true);
    }

    void writeEntry(FileManifestEntry entry, boolean newFile, FileHistory fileHistory, boolean computeEntryChecksum)
        throws IOException {
        // While the repair flag is set, nothing is written: the corruption handler is notified
        // again and the call returns normally.
        if (this.fileManifestState.getRepair()) {
            corrupted();
            return;
        }
        SecureBackupFile backupFile = entry.secureFileVersion.getBackupFile();
        long versionTimestamp = entry.secureFileVersion.getVersion().getTimestamp();
        FileId fileId = backupFile.getFileId();

        FileId parentFileId = backupFile.getParentFileId();
        // These id anomalies are only logged, each with a stack trace from a fresh
        // RuntimeException; the write still goes ahead.
        if (entry.getFileId().equals(FileId.ROOT_ID) && entry.getFileId().equals(parentFileId)) {
            log.warn("CORRUPT_FILE_ID:: fileId is equal to ROOT_ID and parentFileId, archiveGuid={}", archiveGuid,
                new RuntimeException());
        } else if (entry.getFileId().equals(parentFileId)) {
            log.warn("CORRUPT_FILE_ID:: fileId is equal to parentFileId, fileId={}, archiveGuid={}", entry.getFileId(),
                archiveGuid, new RuntimeException());
        } else if (entry.getFileId().equals(FileId.ROOT_ID)) {
            log.warn("CORRUPT_FILE_ID:: fileId is equal to ROOT_ID, archiveGuid={}", archiveGuid, new RuntimeException());
        }
        // The timestamp must fall within the ValidFields bounds and the encoded path length must
        // fit its short field; either failure throws before anything is written.
        if (versionTimestamp < ValidFields.MIN_BACKUP_TIMESTAMP || versionTimestamp > ValidFields.MAX_TIMESTAMP) {
            throw new IOException("FMF-ERROR: writeEntry(): INVALID version's backup timestamp! " + entry + "," + this);
        }
        if (backupFile.getEncPathTypeStructureLength() > ValidFields.MAX_ENC_PATH_LEN) {
            throw new IOException("FMF-ERROR: writeEntry(): ENC PATHLEN TOO LONG! " + entry + "," + this);
        }

        // The checksum is taken over the checksum form of the record, before the history is saved
        // and before the same buffer is refilled with the entry form below.
        ByteBuffer writeBuf = this.entryWriteBuf.getWriteBuf(entry);
        entry.toChecksumByteBuffer(writeBuf, true);
        MD5Value entryChecksum = this.dataFile.getEntryMd5(writeBuf);
        // When a history is given, its latest version must carry the same timestamp as the
        // record's version; a history ending at 1000 with a record at 2000 is rejected and nothing
        // is written.
        if (fileHistory != null) {
            Version fhLastVersion = fileHistory.getLastVersionData();
            if (fhLastVersion == null || versionTimestamp != fhLastVersion.getTimestamp()) {
                throw new IOException("FMF-ERROR: Inconsistent last Versions! Skipping save..." + "entry=" + entry
                    + ", fhLastVersion=" + fhLastVersion);
            }
            if (computeEntryChecksum) {
                fileHistory.setFileManifestEntryChecksum(entryChecksum);
            }
            // saveFileHistory replaces entry.fileHistoryPointer, and the header stores that
            // pointer, so the history is saved before the entry bytes are built and written.
            saveFileHistory(fileId, fileHistory, entry);
        }
        entry.toEntryByteBuffer(writeBuf);

        if (log.isTraceEnabled()) {
            log.trace("Write entry {} to {}", entry, dataFile.getPath());
        }
        this.dataFile.write(writeBuf, entry.position);

        // For a moved record, the old copy is found through the index, which still points at it,
        // and is removed; a successful removal turns this into a new-file write. Stats go (-1, 0)
        // on removal and then (1, 1), so in the argument order setStats uses here, the saved-file
        // count stays the same and the entry count grows by one for the appended copy.
        if (entry.isRemoveOldRecord()) { // remove the old record after writing the entry at its new position
            newFile = removeSecureBackupFile(fileId);
        }
        if (newFile) {
            statsFile.adjustStats(1, 1);
            // An index update that needs reindexing only notifies the handler, because the record
            // has already been written.
            try {
                indexes.addFileId(entry, backupFile);
            } catch (IndexingRequiredException ex) {
                // just indicates indexing will be required
                handleIndexingRequired();
            }

        }
    }

    private FileManifestEntry newFileManifestEntry(long position, SecureFileVersion svf) {
        // The new record's history pointer is built from the file id alone; saveFileHistory
        // replaces it once the history is written.
        short variableLen = (short) svf.getBackupFile().getEncPathTypeStructureLength();
        return new FileManifestEntry(position, svf, new FileHistoryPointer(svf.getFileId()), variableLen);
    }

    @Override
    public final synchronized long getPosition(FileId fileId) throws IOException {
        // -1 means the id is not indexed; it is also returned when the index needs rebuilding,
        // after the handler has been told.
        long fmfPosition = -1;
        try {
            fmfPosition = this.indexes.getPosition(fileId);
        } catch (IndexingRequiredException ex) {
            // just indicates indexing will be required
            handleIndexingRequired();
        }
        return fmfPosition;
    }

    @Override
    public final synchronized boolean removeSecureBackupFile(FileId fileId) throws IOException {
        boolean removed = false;
        long position = getPosition(fileId);
        // The id stored at the found position is compared with the requested one before anything
        // is removed, so a stale index cannot remove another file's record; a mismatch is logged
        // and nothing changes.
        if (position > -1) {
            final ByteBuffer fixedBuf =
                getFixedByteBufferAtPosition(position, this.indexes, this);
            final FileId foundFileId = new FileId(MD5Value.getMD5Bytes(fixedBuf));
            if (fileId.equals(foundFileId)) {
                dataFile.remove(fixedBuf, position);
                removed = true;
                // Only the saved-file count drops; the record still takes space and still counts
                // as an entry.
                this.statsFile.adjustStats(-1, 0);

            } else {
                log.warn("Problem removing backupFile - unexpected fileId found - " + "fileId={}, position={}, foundFileId={}, {}",
                    fileId, position, foundFileId, this);
            }
        }
        return removed;
    }

    @Override
    public final synchronized boolean contains(FileId fileId) throws IOException {
        // True only for an indexed record that is not marked removed.
        FileManifestEntry entry = getEntry(fileId);
        return entry != null;
    }
    
    @Override
    public synchronized SecureFileVersion getSecureBackupFileVersion(FileId fileId) throws IOException {
        SecureFileVersion sfv = null;
        long position = getPosition(fileId);
        if (position > -1) {
            FileManifestEntry entry = getEntryAtPosition(position);
            
            // Removed records are reported as absent.
            if (entry.isRemoved()) {
                return null;
            }
            sfv = entry.secureFileVersion;
            // A mismatched id means the index is stale: the indexes are cleared and null is
            // returned instead of another file's version.
            if (!sfv.getFileId().equals(fileId)) {
                indexes.clearIndexes();
                log.warn("File Ids DO NOT MATCH, clearing indexes! requested={}, found={}, {}", fileId, sfv, this);
                return null;
            }
        }
        return sfv;
    }

    @Override
    public synchronized List<SecureFileVersion> getChildren(FileId fileId) throws IOException {
        return getChildren(fileId, null);
    }

    /**
     * Returns null, not an empty list, when there are no child ids. Children whose lookup yields
     * null, because they are removed or mismatched, are left out, so the list can be shorter than
     * the id list.
     */
    private synchronized List<SecureFileVersion> getChildren(FileId fileId, FileVersionSetBatch batch) throws 
        IOException {
        Collection<FileId> childIds = getChildrenFileIds(fileId, batch);
        List<SecureFileVersion> children = null;
        if (childIds != null && !childIds.isEmpty()) {
            children = new ArrayList<SecureFileVersion>(childIds.size());
            for (FileId childId : childIds) {
                SecureFileVersion child = getSecureBackupFileVersion(childId);
                if (child != null) {
                    children.add(child);
                }
            }
        }
        return children;
    }

    @Override
    public final synchronized List<FileId> getChildrenFileIds(FileId parentFileId) throws IOException {
        return getChildrenFileIds(parentFileId, null);
    }

    @Override
    public final synchronized List<FileId> getChildrenFileIds(final FileId parentFileId, final FileVersionSetBatch batch)
        throws IOException {
        List<FileId> fileIds = Lists.newArrayList();

        // The list stays empty when the index needs rebuilding.
        try {
            fileIds = this.indexes.getChildrenFileIds(parentFileId, batch);
        } catch (IndexingRequiredException ex) {
            // just indicates indexing will be required
            // if indexing is required and there were children, then result will be empty which is fine
            handleIndexingRequired();
        }

        return fileIds;
    }

    /**
     * Builds a path made of file ids rather than names: ancestor ids joined by "/", then the
     * file's own id, with a trailing "/" for a directory. With root R, directory A under R and
     * file B under A, the result is "A/B" and fileIds ends up as [A, R]. fileIds is cleared first
     * and collects each parent id visited.
     */
    @Override
    public final synchronized String getSecureComparePath(SecureBackupFile backupFile, SizedMap<FileId, String> cache,
        List<FileId> fileIds) throws MissingParentException, InvalidFileIdException, IOException {

        if (fileIds != null) {
            fileIds.clear();
        }

        FileId fileId = backupFile.getFileId();
        FileId parentFileId = backupFile.getParentFileId();

        String parentPath = getSecureComparePath(fileId, parentFileId, backupFile.getFileType(), cache, fileIds);
        String comparePath = parentPath + fileId;
        if (backupFile.isDirectory()) {
            comparePath += "/";
        }
        return comparePath;
    }

    /**
     * Returns the prefix for the ancestors of fileId, ending in "/", or "" when the parent is the
     * root; the root id itself never appears in the path.
     */
    private String getSecureComparePath(FileId fileId, FileId parentFileId, byte fileType, SizedMap<FileId, String> cache,
        List<FileId> fileIds) throws MissingParentException, InvalidFileIdException, IOException {

        if (fileIds != null) {
            fileIds.add(parentFileId);
        }

        String comparePath = "";
        if (!FileId.ROOT_ID.equals(parentFileId)) {
            // The cache maps a directory id to the prefix of its own ancestors, not including the
            // key. On a hit the walk stops there, so fileIds then lacks the ancestors above that
            // directory.
            String parentPath = (cache != null) ? cache.get(parentFileId) : null;
            if (parentPath == null) {
                FileId parentOfParentFileId = getParentFileId(parentFileId);
                // A parent with no indexed record cannot be placed in the tree.
                if (parentOfParentFileId == null) {
                    throw new MissingParentException(parentFileId, fileId, "Missing parent entry for fileId=" + fileId
                        + ", parentFileId=" + parentFileId + ", fileType=" + fileType);
                }
                // A parent that names itself as its parent would recurse without end, so it is
                // rejected.
                if (parentFileId.equals(parentOfParentFileId)) {
                    throw new InvalidFileIdException("Parent of parent matches parent! fileId=" + fileId + ", parentFileId="
                        + parentFileId + ", fileType=" + fileType + ", parentOfParentFileId=" + parentOfParentFileId);
                }
                // The parent of a resource fork or named stream is a file; any other parent is a
                // directory, and only directory prefixes are cached.
                byte parentType = (fileType == FileStat.RESOURCE_FORK || fileType == FileStat.NAMED_STREAM)
                    ? FileStat.FILE : FileStat.DIRECTORY;
                parentPath = getSecureComparePath(parentFileId, parentOfParentFileId, parentType, cache, fileIds);
                if (cache != null && parentType == FileStat.DIRECTORY) {
                    cache.put(parentFileId, parentPath);
                }
            }
            comparePath = parentPath + parentFileId + "/";
        }
        return comparePath;
    }

    /**
     * Reads the fixed header at the indexed position. The first 16-byte read is checked against
     * fileId, and a second read from the same buffer is returned as the parent id. Returns null
     * when the id is not indexed or does not match.
     */
    private FileId getParentFileId(FileId fileId) throws IOException {
        FileId parentFileId = null;
        long position = getPosition(fileId);
        if (position > -1) {
            final ByteBuffer fixedBuf =
                getFixedByteBufferAtPosition(position, this.indexes, this);

            final FileId tmpFileId = new FileId(MD5Value.getMD5Bytes(fixedBuf));
            if (tmpFileId.equals(fileId)) {
                parentFileId = new FileId(MD5Value.getMD5Bytes(fixedBuf));
            } else {
                log.warn("getParentFileId(): FileId does not match! fileId=" + fileId + ", tmpFileId=" + tmpFileId);
            }
        }
        return parentFileId;
    }

    @Override
    public final synchronized FileManifestEntry getEntry(FileId fileId) throws IOException {
        long position = getPosition(fileId);
        if (position > -1) {
            FileManifestEntry entry = getEntryAtPosition(position);
            if (entry.isRemoved()) {
                return null;
            } else {
                return entry;
            }
        }
        return null;
    }
    
    /**
     * The fixed portion is read and validated first, then the full record is built from it.
     */
    FileManifestEntry getEntryAtPosition(long position) throws IOException {
        FixedPortion fixedPortion = getFixedPortionOfBackupFileAtPosition(position);
        return this.dataFile.getEntryAtPosition(fixedPortion);
    }

    FixedPortion getFixedPortionOfBackupFileAtPosition(long position) throws IOException {
        ByteBuffer buffer = getFixedByteBufferAtPosition(position, this.indexes, this);
        final FixedPortion fixedPortion = new FixedPortion(position, buffer);
        // A header that fails validation raises the repair flag before the exception propagates.
        try {
            this.dataFile.validateFixedPortion(fixedPortion, false);
        } catch (CorruptFileManifestException e) {
            corrupted();
            throw e;
        }
        return fixedPortion;
    }
    
    /**
     * Writes the serialized history and points the record at it.
     */
    private void saveFileHistory(FileId fileId, FileHistory fileHistory, FileManifestEntry entry)
        throws IOException {

        final DataFile hdf = historyDataFile;
        final ByteBuffer fhBytes = fileHistory.toBytes();
        final int length = fhBytes.remaining();

        long position;
        final FileHistoryPointer prevFhPointer = entry.getFileHistoryPointer();
        // The old slot is reused only when the new bytes fit. With an old length of 300, new bytes
        // of 280 overwrite in place and the pointer records 280, while 320 bytes are appended at
        // the end of the history file and the old 300 bytes are left behind.
        if (prevFhPointer != null && prevFhPointer.getFhPosition() > NO_FILE_HISTORY_POS
            && prevFhPointer.getFhLength() >= length) {
            // overwrite
            position = prevFhPointer.getFhPosition();
        } else {
            // add new
            position = hdf.getDataSize();
        }
        if (log.isTraceEnabled()) {
            log.trace("Write entry {} to {}", fileHistory, hdf.getPath());
        }
        hdf.write(fhBytes, position);

        // Only the in-memory pointer changes here; writeEntry writes it into the record
        // afterwards.
        entry.fileHistoryPointer = new FileHistoryPointer(fileId, position, length);
    }

    @Override
    public synchronized FileHistory getFileHistory(FileId fileId) throws IOException {
        // An unindexed id or a record without history yields a new empty history rather than null.
        final FileHistoryPointer pointer = getFileHistoryPointer(fileId);
        if (pointer != null && pointer.hasHistory()) {
            return getFileHistory(pointer);
        } else {
            return new FileHistory(fileId);
        }
    }

    @Override
    public final synchronized FileHistory getFileHistory(FileHistoryPointer pointer) throws IOException {
        FileManifestDataFile.FileHistoryResult result = this.dataFile.getFileHistory(pointer, this.historyDataFile);
        if (result.fileHistory != null) {
            return result.fileHistory;
        } else {
            // problem with local file history file or entry, some kind of corruption
            // remove FMF entry, indexes will be OK
            log.warn(
                "Problem getting file history! Remove entry. pointer=" + pointer + ", " + result.reason + ", " + this);

            // A history that cannot be read removes the record and tells the handler even if the
            // removal fails, then throws; compact counts that exception as a pruned entry.
            final FileId fileId = pointer.getFileId();
            try {
                removeSecureBackupFile(fileId);
            } finally {
                if (handler != null) {
                    handler.fileManifestEntryRemoved(fileId,
                        AgentManifest.RemoveBackupFileReason.DELETE_FMF_AND_WRITE_TRUNCATED);
                }
            }
            throw new FileManifestEntryRemovedException(
                "Problem getting file history...FMF entry removed - fileId=" + fileId + ", " + result.reason + ", " + this);
        }
    }

    /**
     * Returns null for unindexed ids and for records without history. IOExceptions pass through
     * untouched; any other failure, such as a pointer length outside 1 to MAX_FH_LEN or bytes that
     * fail to decompress, removes the record, notifies the handler and throws
     * FileManifestEntryRemovedException.
     */
    @Override
    public synchronized VersionHistory getVersionHistory(FileId fileId) throws IOException {
        try {
            final FileHistoryPointer pointer = getFileHistoryPointer(fileId);
            if (pointer == null || !pointer.hasHistory()) {
                return null;
            }
            final int fhLen = pointer.getFhLength();
            // A length of 0 or a negative length is rejected before any bytes are read.
            if (fhLen < 1 || fhLen > ValidFields.MAX_FH_LEN) {
                throw new Exception("INVALID File history pointer=" + pointer);
            }
            final byte[] fhBytes = this.historyDataFile.getBytes(pointer.getFhLength(), pointer.getFhPosition());
            VersionHistory vh;
            try {
                vh = new VersionHistory(fhBytes);
            } catch (CompressionIOException e) {
                throw new Exception(e);
            }
            return vh;
        } catch (IOException e) {
            // Some kind of communication error, or the FileManifestEntry was removed already
            // Just rethrow it.
            throw e;
        } catch (Throwable e) {
            try {
                removeSecureBackupFile(fileId);
            } finally {
                if (handler != null) {
                    handler.fileManifestEntryRemoved(fileId,
                        AgentManifest.RemoveBackupFileReason.DELETE_FMF_AND_WRITE_TRUNCATED);
                }
            }
            throw new FileManifestEntryRemovedException(
                "Problem getting version history...FMF entry removed - fileId=" + fileId + ", " + e + ", " + this, e);
        }
    }

    @Override
    public synchronized void iterateFileIds(FileIdConsumer consumer) throws IOException {
        try {
            this.indexes.iterateFileIds(consumer);
        } catch (IndexingRequiredException ex) {
            // just indicates indexing will be required
            // if indexing is required then result will be empty which is fine
            handleIndexingRequired();
        }
    }

    @Override
    public final IOIterator<FileManifestEntry> fileManifestEntryIterator() throws IOException {
        return fileManifestEntryIterator(false);
    }

    @Override
    public IOIterator<FileManifestEntry> fileManifestEntryIterator(boolean includeRemoved) throws IOException {
        // The iterator is created without taking this object's monitor.
        return new FileManifestEntryIterator(this, includeRemoved);
    }

    /**
     * Scans every live record, decrypts it, and matches the regex against the file name or the
     * full source path; resource files are skipped. With a batch, results are returned once they
     * reach the batch size, and the batch is marked done only when the scan reaches the end.
     */
    @Override
    public synchronized Collection<SecureFileVersion> getFileVersionsBySourcePath(String regex, boolean fileNameOnly,
        BackupCiphers ciphers, FileVersionSetBatch batch) throws IOException, CryptoException {
        List<SecureFileVersion> results = new ArrayList<SecureFileVersion>();
        TimeLimitedPattern pattern = TimeLimitedPattern.compile(regex, Pattern.DOTALL);
        IOIterator<FileManifestEntry> iterator = fileManifestEntryIterator();
        // A further batch starts after the last file id of the batch before it.
        FileId lastFileId = batch != null ? batch.getLastFileId() : null;
        while (iterator.hasNext()) {
            // A cancelled batch returns what it has so far without being marked done.
            if (batch != null && batch.isCanceled()) {
                return results;
            }
            FileManifestEntry entry = iterator.next();
            // On a later batch, records are skipped up to and including the one with the previous
            // batch's last id; with ids A, B, C, D and last id B, matching resumes at C.
            if (lastFileId != null) {
                if (entry.getFileId().equals(lastFileId)) {
                    lastFileId = null;
                }
                continue;
            }
            FileVersion fileVersion = entry.secureFileVersion.toFileVersion(ciphers);
            if (fileVersion.isResourceFile()) {
                continue;
            }
            String input = (fileNameOnly) ? fileVersion.getPath().getName() : fileVersion.getBackupFile().getSourcePath();
            try {
                if (pattern.matches(input)) {
                    // A deleted file is returned with the version that
                    // getClosestVersionWithUpdatedLength picks from its history for the deletion
                    // timestamp, in place of the deletion marker.
                    if (fileVersion.isDeleted()) {
                        VersionHistory vh = getVersionHistory(fileVersion.getFileId());
                        Version nonDeletedVersion = vh.getClosestVersionWithUpdatedLength(fileVersion.getTimestamp());
                        results.add(new SecureFileVersion(entry.secureFileVersion.getBackupFile(), nonDeletedVersion));
                    } else {
                        results.add(entry.secureFileVersion);
                    }
                } else {
                    continue;
                }
                // Without a batch, or while below its size, the scan continues; with a batch size
                // of 50, the call returns as soon as the 50th match is added.
                if (batch == null || results.size() < batch.getBatchSize()) {
                    continue;
                }
                return results;
            } catch (TimeoutException te) {
                // A regex that runs past its time limit on one input only skips that record.
                log.info("RegEx timed out matching on input. regex={}", regex);
            }
        }
        if (batch != null) {
            batch.setDone(true);
        }
        return results;
    }

    /**
     * Read from the stats file rather than counted; calcNumEntries and calcNumSavedFiles rescan
     * and also store the fresh counts.
     */
    @Override
    public synchronized int getNumEntries() {
        return this.statsFile.getStats().numEntries;
    }

    @Override
    public final synchronized int getNumSavedFiles() {
        return this.statsFile.getStats().numSavedFiles;
    }

    @Override
    public final synchronized int calcNumSavedFiles() throws IOException {
        FMFStats stats = calcStats();
        return stats.numSavedFiles;
    }

    @Override
    public synchronized int calcNumEntries() throws IOException {
        FMFStats stats = calcStats();
        return stats.numEntries;
    }
    
    /**
     * Walks the data file record by record from offset 0. Every record counts as an entry, and
     * those not marked removed count as saved files.
     */
    private synchronized FMFStats calcStats() throws IOException {
        FMFStats stats = new FMFStats();
        try {
            log.debug("Calculating FMF stats..." + this);
            final Stopwatch st = new Stopwatch();
            // this requires a full scan of the data file, which can take a long time for large files
            long dataSize = getDataSize();
            // Each record spans 88 header bytes plus its path length; records with 40- and 20-byte
            // paths sit at 0 and 128, and the scan ends at 236.
            for (long entryPos = 0; entryPos < dataSize;) {
                final FixedPortion fixed = getFixedPortionOfBackupFileAtPosition(entryPos);
                final short pathLen = fixed.encPathLen;
                stats.numEntries++;
                if (!fixed.isRemoved()) {
                    stats.numSavedFiles++;
                }
                entryPos += FIXED_PORTION_SIZE + pathLen;
            }
            log.debug(
                "Done calculating FMF stats...storing. stats=" + stats + ", time(ms)=" + st.stop());
            // setStats takes the saved-file count first, then the entry count.
            this.statsFile.setStats(stats.numSavedFiles, stats.numEntries);
        } catch (CorruptFileManifestException e) {
            // On corruption the partial counts are kept, but each is raised to at least 1, so the
            // stats never look empty for a non-empty file and initStats does not rescan on every
            // open.
            log.warn("CorruptFileManifestException while calculating stats.  Setting to " + stats);
            if (stats.numSavedFiles == 0) {
                stats.numSavedFiles = 1;
            }
            if (stats.numEntries == 0) {
                stats.numEntries = 1;
            }
            this.statsFile.setStats(stats.numSavedFiles, stats.numEntries);
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            indexes.clearIndexes();
            corrupted();
            // not really corrupt...but shouldn't happen
            throw new CorruptFileManifestException("Unexpected, should already have thrown", e);
        }
        return stats;
    }

    /**
     * For a record at position 1000, the 12 bytes at 1074 give an 8-byte history position followed
     * by a 4-byte length. Returns null when the id is not indexed.
     */
    private FileHistoryPointer getFileHistoryPointer(final FileId fileId) throws IOException {
        long position = getPosition(fileId);
        if (position > -1) {
            final int dataLength = FH_DATA_POS_SIZE + FH_DATA_LEN_SIZE;
            final ByteBuffer buf = ByteBuffer.allocate(dataLength);
            this.dataFile.get(buf, position + FH_DATA_POS_POS);
            buf.flip();
            long fhPosition = buf.getLong();
            int fhLength = buf.getInt();
            return new FileHistoryPointer(fileId, fhPosition, fhLength);
        }
        return null;
    }

    /**
     * Prefix and manifest description for compaction log lines.
     */
    private String msgC(String message) {
        return "COMPACT:FMF: " + message + "; " + this;
    }

    @Override
    public final synchronized void compact(CompactFileManifestRule rule, ProgressControl control) throws IOException {
        compact(rule, control, false);
    }

    /**
     * Copies every live record and its history into a fresh manifest under temporary names, then
     * swaps the files: originals are renamed to the save names, the temporary set takes the
     * original names, and the saved originals are deleted. Removed records are not copied, which
     * is what shrinks the files. Nothing happens unless the rule allows it.
     */
    @Override
    public final synchronized void compact(CompactFileManifestRule rule, ProgressControl progress, boolean telemetryEnabled) 
        throws IOException {
        boolean shouldCompact = rule.shouldCompact(this);
        if (!shouldCompact) {
            log.trace(msgC("Should compact is false, skipping. " + rule));
            return;
        }
        log.info(msgC("START rule=" + rule));
        boolean success = false;
        final Stopwatch st = new Stopwatch();
        // The same five files under their current names, used as both source and target of the
        // swap.
        final FileManifestFileSet origFiles = new FileManifestFileSet(this.dataFile.getPath().getAbsolutePath(),
            this.historyDataFile.getPath().getAbsolutePath(), this.indexes.fileIdIndex.getPath(),
            this.indexes.parentChildIndex.getPath(), this.statsFile.getPath().getAbsolutePath());

        // Holds the original FMF files before they are deleted.
        final FileManifestFileSet saveFiles = new FileManifestFileSet(this.dataFile.getPath() + SAVE_COMPACT_EXT,
            this.historyDataFile.getPath() + SAVE_COMPACT_EXT, this.indexes.fileIdIndex.getPath() + SAVE_COMPACT_EXT,
            this.indexes.parentChildIndex.getPath() + SAVE_COMPACT_EXT,
            this.statsFile.getPath().getAbsolutePath() + SAVE_COMPACT_EXT);

        // Ensure the final save files are not present before we start.
        saveFiles.delete();

        // Files holding the new data after we compact.
        final FileManifestFileSet tempFiles = new FileManifestFileSet(this.dataFile.getPath() + TMP_COMPACT_EXT,
            this.historyDataFile.getPath() + TMP_COMPACT_EXT, this.indexes.fileIdIndex.getPath() + TMP_COMPACT_EXT,
            this.indexes.parentChildIndex.getPath() + TMP_COMPACT_EXT,
            this.statsFile.getPath().getAbsolutePath() + TMP_COMPACT_EXT);

        // Ensure the tmp files are not present before we start.
        tempFiles.delete();

        // Temporary FMF that contains the compacted data.
        FileManifest tmp =
            new FileManifest(tempFiles.fmfFile.getAbsolutePath(), tempFiles.hdfFile.getAbsolutePath(),
                tempFiles.fmxFile.getAbsolutePath(), tempFiles.fmpFile.getAbsolutePath(),
                tempFiles.statsFile.getAbsolutePath(), this.archiveGuid, this.fileManifestState);
        try {

            log.info(msgC("compacting into temporary files: {}"), tempFiles);
            // The temporary manifest shares this one's state object, so a repair flag raised by
            // either one blocks writes to both.
            tmp.open();
            // The total comes from the stored stats and only feeds the progress log.
            int totalNumberEntries = getNumEntries();
            int numberEntriesProcessed = 0;
            int numberBadEntriesPruned = 0;
            // Removed records are iterated so that progress counts every record, but only live
            // ones are copied.
            final IOIterator<FileManifestEntry> iter = fileManifestEntryIterator(true);
            while (iter.hasNext()) {
                final FileManifestEntry entry = iter.next();
                if (progress != null) {
                    progress.increment();
                }
                if (!entry.isRemoved()) {
                    try {
                        // Each live record is written to the empty temporary manifest as a new
                        // file, so it is appended, indexed and counted there. A record whose
                        // history cannot be read has already been removed from this manifest and
                        // is counted as pruned; any other IO failure skips the record.
                        FileHistory fileHistory = getFileHistory(entry.getFileHistoryPointer());
                        tmp.saveSecureBackupFileVersionAndFileHistory(entry.getSecureFileVersion(), fileHistory);
                    } catch (FileManifestEntryRemovedException e) {
                        log.warn(msgC("Bad FMF entry was removed while pruning, ignoring - entry=" + entry));
                        numberBadEntriesPruned++;
                    } catch (IOException e) {
                        // some other problem
                        log.warn(msgC("IOException, skipping - entry=" + entry + ", " + e.getMessage()));
                    }
                } else if (entry.getSecureFileVersion().isDirectory()) {
                    // removed directories are skipped
                    if (log.isTraceEnabled()) {
                        log.trace("Removed directory skipped. " + entry);
                    }
                }
                numberEntriesProcessed++;
                // Progress is logged every 10000 records.
                if ((numberEntriesProcessed % 10000 == 0) && numberEntriesProcessed > 0) {
                    log.info(msgC("... " + numberEntriesProcessed + "/" + totalNumberEntries));
                }
            }
            
            if (telemetryEnabled) {
                log.info("Maintenance Telemetry - archiveGuid={}, " +
                         "numberEntriesProcessed={}, " +
                         "totalNumberEntries={}, " +
                         "numberBadEntriesPruned={}, " +
                         "originalSizeFMFOnDisk={}, " +
                         "originalSizeHDFOnDisk={}, " +
                         "finalSizeFMFOnDisk={}, " +
                         "finalSizeHDFOnDisk={}",
                         archiveGuid,
                         numberEntriesProcessed,
                         totalNumberEntries,
                         numberBadEntriesPruned,
                         dataFile.getContentsSize(),
                         historyDataFile.getContentsSize(),
                         tmp.dataFile.getContentsSize(),
                         tmp.historyDataFile.getContentsSize());
            }

            // close the files, swap in the compacted ones and re-open.
            tmp.close();
            try {
                // This manifest is closed before its files are renamed; the finally below reopens
                // it whether or not the swap worked.
                close();
                if (origFiles.renameTo(saveFiles)) {
                    // If the compacted set cannot take the original names, whatever reached those
                    // names is deleted and the saved originals are renamed back.
                    if (tempFiles.renameTo(origFiles)) {
                        saveFiles.delete();
                        success = true;
                    } else {
                        log.warn(msgC("FAILED to rename while pruning, reverting, temp={}, orig={}"), tempFiles,
                            origFiles);
                        origFiles.delete();
                        if (!saveFiles.renameTo(origFiles)) {
                            log.warn(msgC("**** FAILED **** to rename saved back to original, save={}, orig={}"),
                                saveFiles, origFiles);
                        }
                    }
                } else {
                    log.warn(msgC("**** FAILED **** to rename orig FMF files to saved, orig={}, save={}"), origFiles,
                        saveFiles);
                    // the files that were moved go back, so the set is not left split across both names
                    saveFiles.renameTo(origFiles);
                }
            } finally {
                // ensure the original fmf is opened.
                open();
            }

        } catch (ControlException e) {
            // An interruption is logged and rethrown unchanged; any Throwable that is not an
            // IOException is wrapped in one.
            log.info(msgC("FMF compact INTERRUPTED"));
            throw e;
        } catch (IOException e) {
            throw e;
        } catch (Throwable e) {
            throw new IOException(msgC("FMF-ERROR: Exception while compacting FMF! " + e), e);
        } finally {
            // Ensure we clean up all temporary files.
            tmp.delete();
        }
        // The outcome of the swap is reported through this log line.
        log.info(msgC("DONE - success=" + success + ", time(ms)=" + st.stop()));
    }

    @Override
    public final synchronized void dumpFMF(long timestamp, boolean details, BackupCiphers ciphers)
        throws IOException {
        // Writes "<fmf path>.<timestamp>.csv" and, with details, the histories to "<hdf
        // path>.<timestamp>.txt"; the details stream is closed in the finally block even when the
        // dump fails.
        final String thePath = this.dataFile.getPath() + "." + timestamp + CSV_EXT;
        OutputStream detailsOut = null;
        log.info("Dump to " + thePath);
        if (details) {
            final String detailsPath = this.historyDataFile.getPath() + "." + timestamp + ".txt";
            log.info("Dump to " + detailsPath);
            detailsOut = new BufferedOutputStream(this.fileUtilityService.newFileOutputStream(detailsPath));
        }

        try (FileOutputStream out = this.fileUtilityService.newFileOutputStream(thePath)) {
            dumpFMF(null, out, detailsOut, ciphers);
        } finally {
            if (detailsOut != null) {
                detailsOut.close();
            }
        }
    }

    @Override
    public final synchronized void dumpFMF(Logger log, OutputStream out, OutputStream detailsOut,
        BackupCiphers ciphers) throws IOException {
        // The indexes are rebuilt first, so a dump rewrites the index files as well as reading the
        // manifest.
        this.indexes.buildIndexes(null);
        dumpHeader(log, out);
        // Every record, including removed ones, gets a CSV line; only live records get history
        // details.
        final IOIterator<FileManifestEntry> iter = fileManifestEntryIterator(true);
        while (iter.hasNext()) {
            final FileManifestEntry entry = iter.next();
            dump(log, out, entry.toFMFRecordString(ciphers));
            if (detailsOut != null && !entry.isRemoved()) {
                FileHistory fileHistory = getFileHistory(entry.getFileHistoryPointer());
                if (fileHistory != null) {
                    fileHistory.dump(detailsOut);
                } else {
                    log.warn("Missing file history for backupFile=" + entry);
                }

            }
        }
    }

    private void dumpHeader(Logger log, OutputStream out) throws IOException {
        dump(log, out, "fileId,parentFileId,type," + "path,versionTimestamp,sourceLastModified,sourceLength,"
            + "sourceChecksum,fileType,fhPosition,fhLen");
    }

    private void dump(Logger log, OutputStream out, String line) throws IOException {
        if (log != null) {
            log.info(line);
        }
        if (out != null) {
            // Each line ends with "\n" and is encoded in the platform default charset.
            out.write((line + "\n").getBytes());
        }
    }

    /**
     * Sends one report per record, or with include-all-versions one per stored version, to the
     * handler between startResponse and finishResponse, and stops early when the handler returns
     * false. The count includes the report that caused the stop, so three reports with the third
     * refused return 3.
     */
    @Override
    public synchronized long generateReportEntries(ArchiveMetadataEntryHandler handler, BackupCiphers ciphers)
        throws IOException {
        long count = 0;
        if (handler != null) {
            handler.startResponse();
            final IOIterator<FileManifestEntry> iter = fileManifestEntryIterator(true);
            entryLoop: while (iter.hasNext()) {
                FileManifestEntry entry = iter.next();
                final FMFReportEntry.FMFReportEntryBuilder fmfInfoBuilder = FMFReportEntry.newBuilder();
                if (entry == null) { // maybe something was "wrong" with this one
                    continue;
                }
                ReportParams reportParams = handler.getReportParams();
                if (reportParams != null && reportParams.isIncludeAllVersions()) {
                    // we need to dump all version entries
                    FileHistory history = getFileHistory(entry.getFileId());
                    List<VersionData> versions = history.getAllVersionDatas();
                    if (!LangUtils.hasElements(versions)) {
                        continue;
                    }
                    // the actual record has basically empty fields
                    entry.populateReportEntry(fmfInfoBuilder, ciphers);
                    // The record's shared fields were filled once above; each version then
                    // overwrites the version fields on the same builder before build.
                    for (final VersionData version : versions) {
                        // update the records with the details of this version, then build and send
                        entry.populateReportEntry(fmfInfoBuilder, version);
                        FMFReportEntry thisEntry = fmfInfoBuilder.build();
                        count++;
                        // The label stops the outer loop over records, not just the loop over
                        // versions.
                        if (!handler.handleManifestEntry(thisEntry)) {
                            // the handler asked to stop
                            break entryLoop;
                        }
                    }
                } else {
                    entry.populateReportEntry(fmfInfoBuilder, ciphers);
                    FMFReportEntry thisEntry = fmfInfoBuilder.build();
                    count++;
                    if (!handler.handleManifestEntry(thisEntry)) {
                        // the handler asked to stop
                        break;
                    }
                }
            }
            handler.finishResponse();
        }
        return count;
    }

    @Override
    public long getDataSize() {
        return this.dataFile.getDataSize();
    }

    /**
     * Reads the fixed header at a data-file position, cutting the manifest back if the header is
     * incomplete.
     */
    ByteBuffer getFixedByteBufferAtPosition(long position) throws IOException {
        return getFixedByteBufferAtPosition(position, this.indexes, this);
    }

    /** Runs repair/reindex. The reindex will be done even if the repair fails.
    * @param throttle an IThrottle instance.
    * @return the number of corrupted files found, or 0 if the repair failed with an exception
    * @throws IOException it the repair fails
    */
    @Override
    public synchronized int repair(IThrottlerInstance throttle) throws IOException {
        // The data file must be open. Failures from the repair step are held rather than thrown,
        // so the index rebuild below always runs.
        this.dataFile.checkOpen();
        Throwable repairException = null;
        FileManifestRepair.RepairResult result;
        try {
            result = this.fmfRepair.repairFMF(throttle);
            // The repair result can ask for the data file to be cut back to a given length.
            if (result.shouldTruncate()) {
                log.warn(msgR("Truncating FMF to length " + result.truncateLength + " at end of repair"));
                this.dataFile.truncate(result.truncateLength);
            }

            // Only a successful repair clears the repair flag; a failed one clears the indexes and
            // is thrown after the reindex.
            if (result.ok) {
                this.fileManifestState.setRepair(false);
            }
            else {
                repairException = new IOException(msgR("Repair failed, " + result.reason + ", clearing indexes"));
                this.indexes.clearIndexes();
            }
            // Each file the repair removed is reported to the handler, if there is one.
            if (!result.removedFiles.isEmpty()) {
                log.warn(msgR("Writing RemovedFile transactions for " + result.removedFiles.size() + " files"));
                for (final FileId fileId : result.removedFiles) {
                    if (this.handler != null) {
                        this.handler.fileManifestEntryRemoved(fileId,
                            AgentManifest.RemoveBackupFileReason.JUST_WRITE_TRUNCATED);
                    }
                }
            }
        } catch (Throwable ex) {
            repairException = ex;
            result = null;
        }
    
        // regardless of what happens with the repair we're going to do a reindex
        Throwable indexException = null;
        try {
            // XXX should only have to do this if we repaired something
            this.fileManifestState.setReindex(true);
            // Runs with the reindex flag raised and the caller's throttle.
            this.indexes.buildIndexes(throttle);
        } catch (Throwable ex) {
            indexException = ex;
        }
    
        // should "only" get IOExceptions and RuntimeExceptions
        if (repairException instanceof IOException) {
            // Repair failures take precedence over index failures. Any other Throwable is only
            // logged, and the count is returned as if nothing had failed.
            throw (IOException) repairException;
        }
        if (repairException instanceof RuntimeException) {
            throw (RuntimeException) repairException;
        }
        if (indexException instanceof IOException) {
            throw (IOException) indexException;
        }
        if (indexException instanceof RuntimeException) {
            throw (RuntimeException) indexException;
        }
    
        // unexpected
        if (repairException != null) {
            log.warn("UNEXPECTED: ", repairException);
        } else if (indexException != null) {
            log.warn("UNEXPECTED: ", indexException);
        }
    
        // 0 when the repair step threw.
        return (result == null) ? 0 : result.corruptedCount;
    }

    /**
    * Builds and save index file.
    * @throws IOException when the storage system failed
    */
    public synchronized void buildIndexes() throws IOException {
        this.indexes.buildIndexes(null);
    }

    /**
     * True only for the removed marker id.
     */
    static boolean isRemoved(FileId fileId) {
        return REMOVED_FILE_ID.equals(fileId);
    }

    @Override
    public String toString() {
        // Reads the stats file on each call; most error and log messages here embed this text.
        StringBuilder b = new StringBuilder();
        b.append("FileManifest[");
        b.append(super.toString());
        b.append(", archiveGuid=").append(this.archiveGuid);
        b.append(", historyDataFile=").append(this.historyDataFile);
        b.append(", indexingTodoList=").append(this.indexingTodoList);
        b.append(", stats=").append(this.statsFile.getStats());
        b.append("]");
        return b.toString();
    }
    
    /**
     * Limits that writeEntry and getVersionHistory check before writing a record or reading a
     * history.
     */
    public static interface ValidFields {

        // yr 1980
        long MIN_BACKUP_TIMESTAMP = 315554400000L;
        long MAX_TIMESTAMP = 7258140000000L; // max ts backed up, yr 2200
        long MAX_SOURCE_LEN = 1125899906842624L;
        long MAX_FH_POS = 10995116277760L;
        /**
         * A history length read from a record must be at least 1 and at most this value.
         */
        int MAX_FH_LEN = Integer.MAX_VALUE;

        // largest encoded path length that fits in the short length field
        short MAX_ENC_PATH_LEN = Short.MAX_VALUE;
    }

    /**
     * Only notifies the handler; no reindexing starts here.
     */
    private void handleIndexingRequired() throws IOException {
        if (handler != null) {
            handler.fileManifestIndexingRequired();
        }
    }

    /**
     * Overwrites the file-id slot of the given header with the removed marker before passing it to
     * the data file's remove; the caller's buffer is changed, and its position is left after the
     * id.
     */
    void removeDuplicate(final ByteBuffer fixedBuf, long position) throws IOException {
        fixedBuf.position(FileManifest.FILE_ID_POS);
        fixedBuf.put(REMOVED_FILE_ID.array());
        this.dataFile.remove(fixedBuf, position);
    }

    ByteBuffer getFixedByteBufferAtPosition(final long position, FMFIndexes indexes, FileManifest fmf) 
        throws IOException {
        // An empty result means the data file cannot supply a full header at this position. The
        // indexes are cleared and the manifest is cut back to the position, dropping the partial
        // record and everything after it, and then the call fails with descriptions of the
        // manifest before and after.
        Optional<ByteBuffer> result = dataFile.getFixedByteBufferAtPosition(position);
        if (result.isEmpty()) {
            indexes.clearIndexes();
            String thisBefore = toString();
            long sizeBefore = this.dataFile.getDataSize();
            // truncate runs on the fmf argument, and it also zeroes the stats and rescans whatever
            // is left.
            fmf.truncate(position);
            throw new IOException("INCOMPLETE BACKUP FILE RECORD...Indexes cleared. Truncated to position=" + position
                + ", sizeBefore=" + sizeBefore + ", thisBefore=" + thisBefore + ", this after truncate: " + this);
        }
        return result.get();
    }
    
    /**
     * Prefix and manifest description for repair log lines; passed to FileManifestRepair as its
     * message builder.
     */
    public String msgR(String message) {
        return "REPAIR:FMF: " + message + "; " + this;
    }

}
