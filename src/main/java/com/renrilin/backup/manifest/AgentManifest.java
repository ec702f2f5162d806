/*
 * Keeps a backup's three manifest stores (transaction log, file manifest, block manifest) in step,
 * taking them and the stats counters from a context once at construction. Each change to a file's
 * versions writes a transaction-log record, updates the file manifest, then adjusts the stats, in
 * that order. Reads resolve a file's versions by timestamp, where 0 means "the current entry", and
 * can walk directory trees recursively into FileContents. The block manifest is either a
 * source-side MultiSourceBlockManifest or an archive-side MultiBlockArchive, and methods that need
 * one kind throw if given the other. Most public methods are synchronized on the instance, so
 * those calls do not interleave.
 */
package com.renrilin.backup.manifest;

import com.renrilin.backup.BackupCiphers;
import com.renrilin.backup.BackupId;
import com.renrilin.backup.manifest.block.BlockManifestDiagnostics;
import com.renrilin.backup.manifest.file.FileManifest;
import com.renrilin.backup.manifest.file.FileManifestEntry;
import com.renrilin.backup.manifest.file.FileManifestEntryRemovedException;
import com.renrilin.backup.manifest.file.ManifestDataFiles;
import com.renrilin.backup.manifest.source.MultiSourceBlockManifest;
import com.renrilin.backup.manifest.target.MultiBlockArchive;
import com.renrilin.backup.manifest.transaction.FileRemoved;
import com.renrilin.backup.manifest.transaction.FileTruncated;
import com.renrilin.backup.manifest.transaction.ManifestValidated;
import com.renrilin.backup.manifest.transaction.VersionAdded;
import com.renrilin.backup.manifest.transaction.VersionRemoved;
import com.renrilin.backup.save.BackupData;
import com.renrilin.backup.save.BackupServerStats;
import com.renrilin.backup.save.BackupStats;
import com.renrilin.crypto.CryptoException;
import com.renrilin.crypto.ICipherPair;
import com.renrilin.crypto.MD5Value;
import com.renrilin.exception.DebugException;
import com.renrilin.hash.MD5Digest;
import com.renrilin.io.ControlException;
import com.renrilin.io.path.FileId;
import com.renrilin.io.path.Path;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.os.file.FileStat;
import com.renrilin.throttle.IThrottlerInstance;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * Shared state is the context plus the data files and stats taken from it; the three store
 * accessors go through dataFiles on every call instead of caching the stores.
 */
public abstract class AgentManifest {

    private static final Logger          log = LoggerFactory.getLogger(AgentManifest.class);

    /**
     * Used for the backup id, source/target ids, the source-or-destination check, and toString
     * output.
     */
    private final IAgentManifestContext  mgr;
    private final ManifestDataFiles      dataFiles;
    /**
     * On the archive side this must be a BackupServerStats, because saveBackupData casts it.
     */
    private final BackupStats            stats;

    //~ Constructors -------------------------------------------------------------------------------------------------------

    public AgentManifest(IAgentManifestContext mgr) {
        // The data files and stats references are read once here, so this instance keeps using
        // whatever the context returned at construction.
        this.mgr = mgr;
        this.dataFiles = mgr.getDataFiles();
        this.stats = mgr.getStats();
    }

    //~ Public methods -----------------------------------------------------------------------------------------------------


    public boolean isOpen() {
        // Checks for null first, so callers can ask before using the accessors below, which would
        // throw NullPointerException when the context supplied no data files.
        return dataFiles != null && dataFiles.isOpen();
    }

    /**
     * Wipe ALL manifest files: TL, FM, BM.
     * @throws IOException
     */
    void clearManifest() throws IOException {
        // Cleared in order TL, FM, BM; if one clear throws, the stores after it are left
        // untouched.
        getTxLog().clear();
        getFileManifest().clear();
        getBlockManifest().clear();
    }

    public TransactionLog getTxLog() {
        return dataFiles.getTransactionLog();
    }

    public FileManifest getFileManifest() {
        return dataFiles.getFileManifest();
    }

    public IMultiBlockManifest getBlockManifest() {
        return dataFiles.getBlockManifest();
    }

    /**
     * Special method that ensures that the {@link IBlockManifest} is really a {@link MultiSourceBlockManifest}.
     */
    public MultiSourceBlockManifest getSourceBlockManifest() {
        // Used by saveSourceBlock; on an archive-side manifest this logs and throws an unchecked
        // exception instead of returning null.
        IBlockManifest blockManifest = getBlockManifest();
        if (blockManifest instanceof MultiSourceBlockManifest) {
            return (MultiSourceBlockManifest)blockManifest;
        } else {
            log.error("getSourceBlockManifest called when blockManifest ({}) wasn't a MultiSourceBlockManifest",
                    blockManifest);
            throw new RuntimeException("getSourceBlockManifest called on a destination manifest");
        }
    }

    /**
     * Special method that ensures that the {@link IBlockManifest} is really a {@link MultiBlockArchive}.
     */
    public MultiBlockArchive getBlockArchive() {
        // Counterpart of getSourceBlockManifest, used by the archive-side block calls; a
        // source-side manifest makes it throw.
        IBlockManifest blockManifest = getBlockManifest();
        if (blockManifest instanceof MultiBlockArchive) {
            return (MultiBlockArchive)blockManifest;
        } else {
            log.error("getBlockArchive called when blockManifest ({}) wasn't a MultiBlockArchive", blockManifest);
            throw new RuntimeException("getBlockArchive called on a source manifest");
        }
    }

    public void saveSourceBlock(SourceBlock sourceBlock) throws IOException {
        // Valid only on a source manifest; getSourceBlockManifest throws otherwise.
        getSourceBlockManifest().addBlockRecord(sourceBlock);
    }

    /**
     * Stores the block record first, then moves three counters by the same stored length. For
     * example, a backupLength of 4096 adds 4096 to bytes sent, subtracts 4096 from estimated free
     * space and adds 4096 to the manifest size. Returns that length.
     */
    public synchronized int saveBackupData(BackupData backupData) throws IOException {
        getBlockArchive().addBlockRecord(backupData);
        int backupLength = backupData.getBackupLength();

        // ClassCastException here if the context's stats are not the server kind.
        BackupServerStats bss = (BackupServerStats)stats;
        bss.incrementSessionActualBytesSent(backupLength);
        bss.adjustEstimatedFreeSpace(-backupLength);
        bss.adjustManifestSize(backupLength);
        return backupLength;
    }

    public synchronized BackupData getBackupData(long blockNumber) throws IOException {
        return getBlockArchive().getBackupData(blockNumber);
    }

    public synchronized void saveBackupFile(SecureFileVersion fileVersion, VersionData versionData, byte keepBlockState)
            throws IOException

    {
        // The version is committed to the TL and file manifest before any block is marked, so the
        // history read below already holds this version.
        commitFileVersion(fileVersion, versionData);

        // Update usage tracking information
        if (BlockRecord.isKeepState(keepBlockState)) {
            FileHistory fh = getFileManifest().getFileHistory(fileVersion.getFileId());
            // Block numbers of the version at this exact timestamp; null means nothing to mark.
            long[] numbers = fh.getBlockList(versionData.getTimestamp());
            if (numbers != null) {
                if (finer()) {
                    log.trace(msg("Marking blocks as in-use. keepBlockState=" + keepBlockState + ", #blocks"
                        + numbers.length + ", " + fileVersion), new Object[0]);
                }

                // Sort the blockNumbers and mark them all as in-use so we'll have less
                // to shuffle when adjusting the usage tracking information
                Arrays.sort(numbers);

                // Each block is marked with the same keep state, in ascending block order after
                // the sort.
                IMultiBlockManifest bmf = getBlockManifest();
                for (long blockNumber : numbers) {
                    bmf.markAsKeep(blockNumber, keepBlockState);
                }
            }
        }

        if (finer()) {
            log.trace(msg("Done *saving* a backup file. " + fileVersion), new Object[0]);
        }
    }

    public synchronized void deleteBackupFile(SecureFileVersion fileVersion) throws IOException {
        // Precondition: the version must already be flagged deleted; nothing checks this when
        // assertions are disabled.
        assert fileVersion.getVersion().isDeleted();

        // No version data is passed, so only the deleted version itself is written to the TL and
        // file manifest.
        commitFileVersion(fileVersion, null);

        if (finer()) {
            log.trace(msg("Done *deleting* a backup file. " + fileVersion), new Object[0]);
        }
    }

    /**
     * Shared by save and delete. The TL record is written before the file manifest, and the
     * session completion count rises on every call while numFilesBackedUp rises only when the file
     * manifest reports a file it did not hold before.
     */
    private void commitFileVersion(SecureFileVersion fileVersion, VersionData versionData) throws IOException {
        // Write to transaction log
        getTxLog().commitTransaction(new VersionAdded(fileVersion.getVersion().getTimestamp(),
            fileVersion.getFileId()));

        // Write to file manifest
        boolean newFile = getFileManifest().saveSecureBackupFileVersionData(fileVersion, versionData, false);

        // Adjust numFilesBackedUp listener..
        stats.incrementSessionFilesCompleted(1);
        if (newFile) {
            stats.adjustNumFilesBackedUp(1);
        }
    }

    /**
     * These enum values detail the different states this method can put the FMF and TL in
     */
    public enum RemoveBackupFileReason {
        // TL has no entry, just delete FMF
        JUST_DELETE_FMF                 (true,  false, false),

        // An FMF exists but it doesn't contain an entry for the fileId so just write to the TL
        JUST_WRITE_REMOVED              (false, true,  false),

        // An FMF exists and it contains an entry for the fileId so delete it and write to the TL
        DELETE_FMF_AND_WRITE_REMOVED    (true,  true,  false),

        // An FMF exists but it doesn't contain an entry for the fileId so just write to the TL
        JUST_WRITE_TRUNCATED            (false, false, true),

        // An FMF exists and it contains an entry for the fileId so delete it and write to the TL
        DELETE_FMF_AND_WRITE_TRUNCATED  (true,  false, true)
        ;

        /**
         * These three flags are read directly by removeBackupFile; no constant sets both
         * writeRemoved and writeTruncated, so at most one TL record is written per call.
         */
        final boolean deleteSecureBackupFile;
        final boolean writeRemoved;
        final boolean writeTruncated;

        /**
         * Argument order is delete-entry, write-removed, write-truncated, matching the three
         * columns in the constants above.
         */
        RemoveBackupFileReason(final boolean deleteSecureBackupFile, final boolean writeRemoved,
            final boolean writeTruncated) {
            this.deleteSecureBackupFile = deleteSecureBackupFile;
            this.writeRemoved = writeRemoved;
            this.writeTruncated = writeTruncated;
        }
    };

    /**
     * Steps run in a fixed order: drop the file manifest entry if asked, then write a removed or
     * truncated TL record. numFilesBackedUp drops by one for every reason, including the ones that
     * leave the file manifest unchanged.
     */
    public synchronized void removeBackupFile(FileId fileId, long timestamp, RemoveBackupFileReason reason)
            throws IOException {
        FileManifest fm = getFileManifest();
        if (reason.deleteSecureBackupFile) {
            fm.removeSecureBackupFile(fileId);
        }
        if (reason.writeRemoved) {
            getTxLog().commitTransaction(new FileRemoved(timestamp, fileId));
        }
        if (reason.writeTruncated) {
            getTxLog().commitTransaction(new FileTruncated(timestamp, fileId));
        }

        stats.adjustNumFilesBackedUp(-1);
    }

    /**
     * Convenience method that calls {@link #removeBackupFile(FileId, long, RemoveBackupFileReason)} with
     * <b>timestamp</b> equal to <b>now</b>
     * @param fileId
     * @param reason
     * @throws IOException
     */
    public synchronized void removeBackupFile(FileId fileId, RemoveBackupFileReason reason)
            throws IOException {
        // The record timestamp is taken from the system clock at call time.
        removeBackupFile(fileId, System.currentTimeMillis(), reason);
    }

    /**
     * Exact-timestamp lookup; a file with no version history gives null.
     */
    public synchronized Version getVersion(FileId fileId, long timestamp) throws IOException {
        VersionHistory versionHistory = getFileManifest().getVersionHistory(fileId);
        if (versionHistory != null) {
            return versionHistory.getVersion(timestamp);
        } else {
            return null;
        }
    }

    /**
     * Reads the version stored in the file's current manifest entry, with no history walk; null
     * when the file has no entry.
     */
    public synchronized Version getLastVersion(FileId fileId) throws IOException {
        SecureFileVersion sfv = getFileManifest().getSecureBackupFileVersion(fileId);
        if (sfv != null) {
            return sfv.getVersion();
        } else {
            return null;
        }
    }

    /**
     * A timestamp of 0 is the "latest" marker and short-circuits to the current entry's version.
     */
    public synchronized Version getClosestVersion(FileId fileId, long timestamp) throws IOException {
        if (timestamp == 0) {
            return getLastVersion(fileId);
        }
        VersionHistory versionHistory = getFileManifest().getVersionHistory(fileId);
        if (versionHistory != null) {
            return versionHistory.getClosestVersion(timestamp);
        } else {
            return null;
        }
    }

    /**
     * Never returns null: a file with no history yields an empty list.
     */
    public synchronized Collection<Version> getVersions(FileId fileId) throws IOException {
        VersionHistory versionHistory = getFileManifest().getVersionHistory(fileId);
        if (versionHistory != null) {
            return versionHistory.getAllVersions();
        } else {
            return new ArrayList<Version>(0);
        }
    }

    /**
     * getVersions never returns null, so the set is either all versions or empty.
     */
    public synchronized VersionSet getVersionSet(FileId fileId) throws IOException {
        Collection<Version> versions = getVersions(fileId);
        VersionSet versionSet = new VersionSet();
        if (versions != null) {
            versionSet.addAll(versions);
        }
        return versionSet;
    }

    /**
     * Only an exact timestamp match counts; the found version is paired with the backup file of
     * the current manifest entry.
     */
    public synchronized SecureFileVersion getFileVersion(FileId fileId, long timestamp) throws IOException {
        SecureFileVersion fileVersion = null;
        Version version = getVersion(fileId, timestamp);
        if (version != null) {
            fileVersion = getFileVersion(fileId, version);
        } else {
            if (finer()) {
                log.trace("Version NOT found for fileId=" + fileId + ", timestamp=" + timestamp, new Object[0]);
            }
        }

        return fileVersion;
    }

    /**
     * With timestamp 0 the current entry is returned unchanged, whatever its deleted flag;
     * otherwise the closest version is paired with the current entry's backup file.
     */
    public synchronized SecureFileVersion getClosestFileVersion(FileId fileId, long timestamp) throws IOException {
        if (timestamp == 0) {
            return getFileManifest().getSecureBackupFileVersion(fileId);
        }
        Version version = getClosestVersion(fileId, timestamp);
        if (version != null) {
            return getFileVersion(fileId, version);
        } else {
            if (finer()) {
                log.trace("*Closest* Version NOT found for fileId=" + fileId + ", timestamp=" + timestamp, new Object[0]);
            }
        }

        return null;
    }

    public synchronized SecureFileVersionSet getChildrenFileVersions(
            FileId fileId, long timestamp, boolean includeDeleted)
            throws IOException
    {
        return getChildrenFileVersions(fileId, timestamp, includeDeleted, null);
    }

    /**
     * The batch goes only to the child-id lookup. The returned list may be changed in place by
     * adjustMacVolumes before each child is resolved to its closest version.
     */
    public synchronized SecureFileVersionSet getChildrenFileVersions(
            FileId fileId, long timestamp, boolean includeDeleted, FileVersionSetBatch batch)
            throws IOException
    {
        List<FileId> childFileIds = getFileManifest().getChildrenFileIds(fileId, batch);
        if ( null != childFileIds && !childFileIds.isEmpty() ) {
            adjustMacVolumes(fileId, childFileIds);
        }
        return getClosestFileVersion(childFileIds, timestamp, includeDeleted);
    }

    /**
     * Adjust the ids of mac file volumes. The way fileIds are computed means some file
     * versions appear under sub-children of '/'. E.g. if '/Volume3' and '/Volume1' are backed up we get:
     * <pre>
     * /  (ID 1n6lpog)
     * /  /Volume1  (ID m40sw4)
     * /  /Volume1  /Entitlements  (ID vp0k9j  FILE_ID_ENTITLEMENTS)
     * /  /Volume3  (ID m40u24)
     * /  /Volume3  /Entitlements  (ID vp0mcu  FILE_ID_ENTITLEMENTS)
     * /  /Volume1  /TestFiles  (ID  lxosyi  FILE_ID_1)
     * </pre>
     * When this is case, we must add ids of the sub-children of '/' (e.g /Volume1 and /Volume3) so that their
     * children also appear in the file history screen
     *
     * @param parentFileId - the fileId
     * @param fileIds a list of child ids for a fileid. The list maybe modified.
     * @throws IOException
     */

    private void adjustMacVolumes(FileId parentFileId, List<FileId> fileIds) throws IOException {
        // Listing children of ROOT: for each SLASH child, every VOLUMES child of SLASH contributes
        // its own children to the list. Example: ROOT's children [SLASH, X], SLASH's children
        // [VOLUMES], VOLUMES' children [V1, V3] give [SLASH, X, V1, V3]; since SLASH's only child
        // was VOLUMES (1 of 1), SLASH is removed, leaving [X, V1, V3]. Had SLASH also held another
        // child, SLASH would stay.
        if (FileId.ROOT_ID.equals(parentFileId)) {
            // Iterates over a copy because fileIds gets entries added and removed inside the loop,
            // which would break iteration over the original.
            List<FileId> copy = new ArrayList<>(fileIds);
            for (FileId rootLevelFileId : copy) {
                if (FileId.SLASH_ID.equals(rootLevelFileId)) {
                    List<FileId> slashesChildFileIds = getFileManifest().getChildrenFileIds(rootLevelFileId);
                    if (slashesChildFileIds != null) {
                        List<FileId> additional = new ArrayList<>();
                        int numVolumes = 0;
                        for (FileId slashChildFileId : slashesChildFileIds) {
                            if (FileId.VOLUMES_ID.equals(slashChildFileId)) {
                                numVolumes++;
                                List<FileId> volumeChildFileIds = getFileManifest().getChildrenFileIds(slashChildFileId);
                                if (volumeChildFileIds != null) {
                                    additional.addAll(volumeChildFileIds);
                                }
                            }
                        }
                        if (!additional.isEmpty()) {
                            fileIds.addAll(additional);
                            // SLASH is dropped only when every one of its children was VOLUMES and
                            // at least one volume child was lifted up.
                            if (slashesChildFileIds.size() == numVolumes) {
                                // The '/' itself was removed
                                fileIds.remove(rootLevelFileId);
                            }
                        }
                    }
                }
            }
        } else if (FileId.SLASH_ID.equals(parentFileId)) {
            // Listing SLASH itself hides VOLUMES, whose children are shown at the ROOT level
            // instead.
            fileIds.removeIf(FileId.VOLUMES_ID::equals);
        }
    }

    public synchronized SecureFileVersionSet getClosestFileVersion(Collection<FileId> fileIds,
            long timestamp, boolean includeDeleted) throws IOException
    {
        // Only the pair (0, exclude deleted) takes the fast path over current entries; timestamp 0
        // with deleted items included goes through the version histories.
        if (timestamp == 0 && !includeDeleted) {
            return getLatestNonDeletedFileVersion(fileIds);
        } else {
            return getClosestFileVersionImpl(fileIds, timestamp, includeDeleted);
        }
    }

    /**
     * Reads each file's current entry only; ids with no entry or whose latest version is deleted
     * are left out. A null collection gives an empty set.
     */
    SecureFileVersionSet getLatestNonDeletedFileVersion(Collection<FileId> fileIds) throws IOException {
        SecureFileVersionSet fileVersionSet = new SecureFileVersionSet();
        if (fileIds != null) {
            for (FileId fileId : fileIds) {
                SecureFileVersion secureFileVersion =
                    getFileManifest().getSecureBackupFileVersion(fileId);

                // Skip deleted versions
                if ((secureFileVersion != null) && !secureFileVersion.getVersion().isDeleted()) {
                    fileVersionSet.add(secureFileVersion);
                }
            }
        }
        return fileVersionSet;
    }

    /**
     * For each id this resolves one version from the history, using a different lookup depending
     * on includeDeleted, and pairs it with the current entry's backup file.
     */
    private SecureFileVersionSet getClosestFileVersionImpl(Collection<FileId> fileIds, long timestamp,
            boolean includeDeleted) throws IOException
    {
        Version version;
        SecureFileVersion secureFileVersion;

        SecureFileVersionSet fileVersionSet = new SecureFileVersionSet();
        if (fileIds != null) {
            for (FileId fileId : fileIds) {
                VersionHistory vh = getFileManifest().getVersionHistory(fileId);
                if (vh != null) {

                    if (!includeDeleted) {
                        // When the closest version is deleted the whole file is skipped; there is
                        // no fall-back to an earlier non-deleted version here.
                        version = vh.getClosestVersion(timestamp);
                        if ((version != null) && version.isDeleted()) {
                            // Skip this version
                            log.trace("Skipping deleted fileId={} timestamp={}", fileId, version.getTimestamp());
                            continue;
                        }
                    } else {
                        // If includeDeleted is true then allow a deleted version but only if it's got an updated length
                        version = vh.getClosestVersionWithUpdatedLength(timestamp);
                    }

                    log.trace("Found version for fileId={} version={}", fileId, version);

                    // A null version or a missing manifest entry just leaves that id out of the
                    // set.
                    if (version != null) {
                        secureFileVersion = getFileVersion(fileId, version);
                        if (secureFileVersion != null) {
                            fileVersionSet.add(secureFileVersion);
                        } else {
                            log.trace("No SecureFileVersion for fileId={} version={}", fileId, version);
                        }
                    } else {
                        log.trace("No version for fileId={}", fileId);
                    }
                } else {
                    log.trace("No version history for fileId={}", fileId);
                }
            }
        }
        return fileVersionSet;
    }

    /**
     * Null is never included; a deleted version is included only when includeDeleted is true, and
     * a non-deleted one always is.
     */
    private boolean shouldInclude(IFileVersion fileVersion, boolean includeDeleted) {
        if (fileVersion != null) {
            boolean deleted = fileVersion.getVersion().isDeleted();
            return !deleted || includeDeleted;
        }

        return false;
    }

    /**
     * Candidates come from the file manifest's source-path search, using the ciphers and batch.
     * With timestamp 0 each match is filtered as it stands; otherwise each match's id is resolved
     * again to its closest version at the timestamp. Cancellation is checked before each item, and
     * the partial set gathered so far is returned.
     */
    public synchronized SecureFileVersionSet searchForFileVersions(String searchRegex, boolean fileNameOnly,
                long timestamp, boolean includeDeleted, BackupCiphers ciphers, FileVersionSetBatch batch)
            throws IOException, CryptoException
    {
        SecureFileVersionSet fileVersionSet = new SecureFileVersionSet();
        Collection<SecureFileVersion> fileVersions =
            getFileManifest().getFileVersionsBySourcePath(searchRegex, fileNameOnly, ciphers, batch);
        if (timestamp == 0) {
            for (SecureFileVersion fileVersion : fileVersions) {

                // Lets check a few conditions to see if we should continue
                if ((batch != null) && batch.isCanceled()) {
                    log.trace("searchForFileVersions: search canceled");
                    break;
                }

                // Only add the file versions that match our criteria
                if (shouldInclude(fileVersion, includeDeleted)) {
                    fileVersionSet.add(fileVersion);
                }
            }
        } else {
            for (SecureFileVersion fileVersion : fileVersions) {

                // Lets check a few conditions to see if we should continue
                if ((batch != null) && batch.isCanceled()) {
                    log.trace("searchForFileVersions: search canceled");
                    break;
                }

                // May be null when no closest version exists; shouldInclude then rejects it.
                SecureFileVersion secureFileVersion = getClosestFileVersion(fileVersion.getFileId(), timestamp);

                // Only add the file versions that match our criteria
                if (shouldInclude(secureFileVersion, includeDeleted)) {
                    fileVersionSet.add(secureFileVersion);
                }
            }
        }
        return fileVersionSet;
    }

    /**
     * The done flag is set only when the whole recursive walk finished; if the callback side
     * stopped it or the thread was interrupted, contents come back with done still unset.
     */
    public synchronized FileContents getFileContents(
            FileId fileId, long timestamp, boolean includeDeleted, FileContents.ProgressCallback callback)
            throws IOException
    {
        boolean go = true;
        FileContents contents = new FileContents(fileId, callback);

        // The requested node is resolved to its closest version first; timestamp 0 gives the
        // current entry.
        SecureFileVersion fileVersion = getClosestFileVersion(fileId, timestamp);

        // Only create the contents (with the secureFileVersion) if it's not deleted OR if
        // we've specifically asked to include deleted items (and even then we must search
        // further for the corresponding selectedFileVersion)
        if (shouldInclude(fileVersion, includeDeleted)) {
            go = addFileContents(contents, fileVersion, timestamp, includeDeleted);
        } else {
            if (finer()) {
                log.trace("getFileContents(): Skipping deleted fileVersion=" + fileVersion, new Object[0]);
            }
        }

        if (go) {
            contents.setDone(true);
        }

        return contents;
    }

    /**
     * Depth-first walk: adds this node, then recurses into each child resolved at the same
     * timestamp. Returns false to stop the whole walk as soon as adding fails or the thread is
     * interrupted.
     */
    private boolean addFileContents(FileContents contents, SecureFileVersion fileVersion, long timestamp,
            boolean includeDeleted) throws IOException

    {
        boolean go = true;
        FileId fileId = fileVersion.getFileId();

        // A non-deleted version is added as it stands.
        if (!fileVersion.getVersion().isDeleted()) {
            go = contents.addToContents(fileVersion);
        } else {
            // We are including deleted but the fileVersion is marked deleted.
            // Don't add it to FileContents as the selected version but
            // find the last non-deleted version.

            VersionHistory vh = getFileManifest().getVersionHistory(fileId);
            Version lastNonDeletedVersion;
            if (vh != null) {
                // The nearest non-deleted version, relative to the deleted version's timestamp,
                // stands in for the deleted one; if there is none, this node is not added but its
                // children are still walked.
                lastNonDeletedVersion = vh.getClosestNonDeletedVersion(fileVersion.getTimestamp());
            } else {
                lastNonDeletedVersion = null;
            }
            if (lastNonDeletedVersion != null) {
                go = contents.addToContents(
                        new SecureFileVersion(fileVersion.getBackupFile(), lastNonDeletedVersion));
            }
        }

        // Interruption is checked before loading children, so a stopped walk skips the child
        // lookup.
        if (go && !Thread.currentThread().isInterrupted()) {
            // Children use the caller's timestamp, not the timestamp of any substituted
            // non-deleted version.
            SecureFileVersionSet children = getChildrenFileVersions(fileId, timestamp, includeDeleted);
            if (children.size() > 0) {
                for (Iterator it = children.getFileVersions().iterator(); it.hasNext(); ) {
                    fileVersion = (SecureFileVersion) it.next();
                    if (shouldInclude(fileVersion, includeDeleted)) {
                        go = addFileContents(contents, fileVersion, timestamp, includeDeleted);
                        // The first failing child stops the loop and the false result travels up
                        // through every recursive level.
                        if (!go || Thread.currentThread().isInterrupted()) {
                            if (finer()) {
                                log.trace("addFileContents(): interrupted", new Object[0]);
                            }
                            return false;
                        }
                    } else {
                        if (finer()) {
                            log.trace("addFileContents(): Skipping deleted fileVersion=" + fileVersion, new Object[0]);
                        }
                    }
                }
            }
            return true;
        } else {
            if (finer()) {
                log.trace("addFileContents(): interrupted", new Object[0]);
            }
            return false;
        }
    }

    /**
     * Combines the given version with the backup file from the current manifest entry; with no
     * entry it logs a warning and returns null.
     */
    private SecureFileVersion getFileVersion(FileId fileId, Version version) throws IOException {
        SecureFileVersion fileVersion = null;
        SecureFileVersion entry = getFileManifest().getSecureBackupFileVersion(fileId);
        if (entry != null) {
            fileVersion = new SecureFileVersion(entry.getBackupFile(), version);
        } else {
            log.warn(msg("BackupFile not found for version - fileId=" + fileId + " " + version), new Object[0]);
        }

        return fileVersion;
    }

    /**
     * Removes the version at timestamp without writing a TL record, and returns the entry's backup
     * file as read before the removal, or null if the file has no entry.
     */
    public synchronized SecureBackupFile rollbackVersion(FileId fileId, long timestamp) throws IOException {
        SecureBackupFile backupFile = null;
        FileManifest fm = getFileManifest();
        FileManifestEntry entry = fm.getEntry(fileId);
        if (entry != null) {
            SecureFileVersion svf = entry.getSecureFileVersion();

            try {
                // The history is located through the entry's history pointer rather than by file
                // id.
                FileHistory fileHistory = fm.getFileHistory(entry.getFileHistoryPointer());
                removeVersion(svf.getBackupFile(), timestamp, fileHistory, false);
            } catch (FileManifestEntryRemovedException e) {

                // Which means we're in a sticky situation.  We had a FileVersion
                // that was referencing a bad FMF entry.  The FMF entry has now
                // been REMOVED (either during the above rollback or during
                // some rollback earlier)

                // Nothing to do here but proceed onwards
                log.warn("Bad FMF entry was removed while rolling back a version, ignoring - fileId=" + fileId, new Object[0]);
            }

            // Taken from the version read before removal, so it is still returned even when the
            // removal deleted the manifest entry.
            backupFile = svf.getBackupFile();
        } else {
            backupFile = null;
        }

        return backupFile;
    }

    /**
     * Only removes anything when a version exists at exactly this timestamp; the history is saved
     * before the optional TL record is written. A missing version only logs a warning.
     */
    public synchronized void removeVersion(SecureBackupFile backupFile, long timestamp,
            FileHistory fileHistory, boolean commitTxRecord) throws IOException

    {
        // Remove the version and save the modified file history
        Version version = fileHistory.getVersionData(timestamp);
        if (version != null) {
            fileHistory.removeVersionData(timestamp);
            saveModifiedBackupFile(backupFile, fileHistory);

            // Write the TL entry
            if (commitTxRecord) {
                getTxLog().commitTransaction(new VersionRemoved(timestamp, backupFile.getFileId()));
            }

            if (finer()) {
                log.trace(msg("Done removing a version - backupFile=" + backupFile + ", timestamp=" + timestamp
                    + ", " + fileHistory), new Object[0]);
            }
        } else {
            log.warn(msg("Failed to find Version during removeVersion! timestamp=" + timestamp
                + ", backupFile=" + backupFile + ", commitTxRecord=" + commitTxRecord + ", fileHistory="
                + fileHistory), new Object[0]);
        }
    }

    /**
     * When reverseOrder is true, versions are removed one at a time in the collection's iteration
     * order; otherwise they are removed with one bulk call. The history is saved once, then one
     * VersionRemoved record per version is written in collection order if asked.
     */
    public synchronized void removeVersions(SecureBackupFile backupFile, FileHistory fileHistory,
            Collection<VersionData> versionsToRemove, boolean reverseOrder, boolean commitTxRecords) throws IOException

    {
        // Remove the versions, adjust tracking data, and save the modified file history
        if (reverseOrder) {
            for (VersionData versionData : versionsToRemove) {
                fileHistory.removeVersionData(versionData.getTimestamp());
            }
        } else {
            fileHistory.removeVersionDatas(versionsToRemove);
        }
        saveModifiedBackupFile(backupFile, fileHistory);

        if (commitTxRecords) {
            TransactionLog txLog = getTxLog();
            FileId fileId = backupFile.getFileId();
            for (VersionData versionData : versionsToRemove) {
                txLog.commitTransaction(new VersionRemoved(versionData.getTimestamp(), fileId));
            }
        }

        if (finer()) {
            log.trace(msg("Done removing versions - backupFile=" + backupFile + ", #versions removed="
                + versionsToRemove.size() + ", commitTxRecords=" + commitTxRecords + ", " + fileHistory), new Object[0]);
        }
    }

    /**
     * If the history still has versions, its last one becomes the entry's current version and is
     * saved together with the history. An empty history removes the entry and lowers
     * numFilesBackedUp by one.
     */
    private void saveModifiedBackupFile(SecureBackupFile backupFile, FileHistory fileHistory)
            throws IOException
    {
        Version lastVersion = fileHistory.getLastVersionData();
        if (lastVersion != null) {
            SecureFileVersion svf = new SecureFileVersion(backupFile, fileHistory.getLastVersionData());
            getFileManifest().saveSecureBackupFileVersionAndFileHistory(svf, fileHistory);
        } else {
            log.debug(msg("Last version was removed so removing backup file for " + backupFile), new Object[0]);
            getFileManifest().removeSecureBackupFile(backupFile.getFileId());
            stats.adjustNumFilesBackedUp(-1);
        }
    }

    public synchronized void manifestValidated(long timestamp) throws IOException {
        // The log is cleared before the marker is written, so the marker follows everything that
        // was cleared.
        getTxLog().clear();
        getTxLog().commitTransaction(new ManifestValidated(timestamp));

        if (finer()) {
            log.trace(msg("Manifest Validated!"), new Object[0]);
        }
    }

    /**
     * Ids already in the file manifest are skipped, and numFilesBackedUp rises only for files the
     * manifest reports as new.
     */
    public synchronized void addMissingParents(List<Manifest.MissingParentItem> missingParents) throws IOException {
        FileManifest fmf = getFileManifest();
        for (Manifest.MissingParentItem item : missingParents) {
            SecureFileVersion svf = item.getSecureFileVersion();
            if (!fmf.contains(svf.getFileId())) {
                log.info(msg("Saving missing parent - " + svf), new Object[0]);
                boolean newFile = fmf.saveSecureBackupFileVersionData(svf, item.getVersionData(), false);
                if (newFile) {
                    stats.adjustNumFilesBackedUp(1);
                }
            }
        }
    }

    /**
     * Appends one directory item for the child's parent, then recurses with that parent as the new
     * child. Recursion ends when buildMissingParent returns null (resource file, or parent is
     * ROOT) or when the computed parent path is null. This method does not read the file manifest;
     * addMissingParents does that filtering.
     */
    public synchronized void buildMissingParentItems(List<Manifest.MissingParentItem> missingParents, BackupFile child,
            ICipherPair cipher) throws IOException, CryptoException

    {
        try {
            // Any RuntimeException from here or deeper levels is caught below and logged, and the
            // list keeps the items added before the failure.
            MissingParentResult result = buildMissingParent(mgr.getBackupId(), child, cipher);

            if (result == null) {
                // Nothing to add (resource file or missing parent is ROOT)
                return;
            } else {
                missingParents.add(result.getItem());
            }

            // Always check the parent to see if it's in the FMF (or earlier in the list) but
            // only iterate if the parentFileId is not ROOT (handled via special processing)
            if (result.getParentPath() != null) {
                buildMissingParentItems(missingParents, result.getBackupFile(), cipher);
            }
        } catch (RuntimeException e) {
            DebugException d = new DebugException("RuntimeException building missing parent for child=" + child
                + ", missingParents=" + missingParents + ", " + e, e);
            log.warn(d.getMessage(), d);
        }
    }

    private static MissingParentResult buildMissingParent(BackupId backupId, BackupFile child, ICipherPair cipher)
            throws ControlException, CryptoException

    {
        // Resource files never get synthetic parents.
        if (FileStat.isResourceFile(child.getFileType())) {
            log.trace("buildMissingParent(): "+backupId+" Ignoring resource file. " + child.getFileId(), new Object[0]);
            return null;  // don't create missing parents for resource files
        }

        if (child.getParentFileId().equals(FileId.ROOT_ID)) {
            log.trace("buildMissingParent(): "+backupId+" Ignoring file because missing parent is ROOT. "
                + child.getFileId(), new Object[0]);
            return null;
        }

        // Now create the missing parent
        String path = Path.getSafePath(Path.getParentPath(child.getSourcePath()));
        // The id is recomputed from the parent path; when it disagrees with the child's stored
        // parent id, the stored id wins so the new entry links to the child.
        FileId fileId = FileId.getFileId(path);
        if (!fileId.equals(child.getParentFileId())) {
            log.warn("buildMissingParent(): "+backupId+" fileId DOES NOT MATCH child's parentFileId! actual="
                + fileId + ", child=" + child + ", USING child's parent file id!", new Object[0]);
            fileId = child.getParentFileId();
        }

        String parentPath = null;
        // A null parent path means the directory being built sits at the top, so its parent
        // becomes ROOT below.
        String tmp = Path.getParentPath(path);   // see if path (we're working on) has a parent
        if (tmp != null) {
            parentPath = Path.getSafePath(tmp);
        }

        // workaround a Jedi mind trick: ROOT_ID and SLASH_ID have the same path (of "/") but different fileIds
        // so getFileId() does not always generate the right thing when it is strictly creating the fileId
        // based on path (maybe it should take in another parent param).  But, a missing parent for SLASH_ID
        // should only be ROOT_ID
        FileId parentFileId;
        if (parentPath == null) {
            parentFileId = FileId.ROOT_ID;
        } else {
            parentFileId = FileId.getFileId(parentPath);
        }

        // Every synthetic parent is recorded as a directory.
        byte fileType = FileStat.DIRECTORY;  // indicate that this is a "dir"
        BackupFile bf = new BackupFile(fileId, parentFileId, fileType, path);

        MD5Digest md5 = new MD5Digest();
        // The checksum is taken over the path string, since a synthetic directory has no content
        // to hash.
        md5.update(path);
        MD5Value srcChecksum = md5.digest();

        FileHistory fh = new FileHistory(fileId);
        // The synthetic version is stamped with the current time.
        long now = System.currentTimeMillis();
        Version version = new Version(now, now, 0, srcChecksum, fileType);
        // The version data has an empty block list, so the synthetic directory references no
        // stored blocks.
        VersionData versionData = fh.newVersionData(version, (short) 4, -1 /*prevVersionTimestamp*/, null, new long[0]);
        fh.addVersionData(versionData);

        FileVersion fv = new FileVersion(bf, version);
        // Wrapped with the cipher pair passed in by the caller.
        SecureFileVersion svf = new SecureFileVersion(fv, cipher);

        // The parent path and id are carried along so the caller can decide whether to recurse.
        return new MissingParentResult(new Manifest.MissingParentItem(svf, versionData), bf, parentPath, parentFileId);
    }

    /**
     * Appends this manifest's toString so log lines identify the backup.
     */
    private String msg(String msg) {
        return msg + "; " + this;
    }

    /**
     * Guards trace-level string building, which concatenates whole objects.
     */
    private static boolean finer() {
        return log.isTraceEnabled();
    }

    public BackupId getBackupId() {
        return mgr.getBackupId();
    };

    @Override
    public String toString() {
        return "AgentManifest[" + mgr + "]";
    }

    public void dump(long timestamp, boolean details, BackupCiphers ciphers) throws IOException {
        log.info("START dump. details=" + details + ", " + this, new Object[0]);

        // Dumps TL, then file manifest, then block manifest, all limited by the same timestamp.
        getTxLog().dumpTL(timestamp);
        getFileManifest().dumpFMF(timestamp, details, ciphers);
        getBlockManifest().dumpBMF(timestamp);

        log.info("DONE dump. details=" + details + ", " + this, new Object[0]);
    }

    /**
     * The diagnostics get the id of the other side: a source manifest passes the target id,
     * otherwise the source id is used. Checksum verification can only be switched on for a
     * non-source manifest, and a null throttler leaves the diagnostics' default in place.
     */
    public void diagnoseBlockManifest(boolean verifyChecksums, boolean dumpToCSV, IThrottlerInstance ti) {
        long guid;
        if (mgr.isSourceManifest()) {
            guid = mgr.getTargetId();
        } else {
            guid = mgr.getSourceId();
        }

        BlockManifestDiagnostics diagnostics = new BlockManifestDiagnostics(guid, getBlockManifest());
        diagnostics.setDumpToCSV(dumpToCSV);
        if (!mgr.isSourceManifest()) {
            diagnostics.setVerifyChecksums(verifyChecksums);
        }
        if (ti != null) {
            diagnostics.setThrottlerInstance(ti);
        }
        diagnostics.diagnose();
    }

    //~ Inner Classes ------------------------------------------------------------------------------------------------------

    public static final class MissingParentResult {

        /**
         * Immutable result of one buildMissingParent step: the item to save, the synthetic
         * directory as the next child, and its parent's path and id.
         */
        private final Manifest.MissingParentItem item;
        private final BackupFile        backupFile;
        private final String            parentPath;     // can be null => parent is ROOT_ID
        private final FileId            parentFileId;

        public MissingParentResult(Manifest.MissingParentItem item, BackupFile backupFile, String parentPath,
                FileId parentFileId) {
            this.item = item;
            this.backupFile = backupFile;
            this.parentPath = parentPath;
            this.parentFileId = parentFileId;
        }

        public Manifest.MissingParentItem getItem() {
            return item;
        }

        public BackupFile getBackupFile() {
            return backupFile;
        }

        public String getParentPath() {
            return parentPath;
        }

        public FileId getParentFileId() {
            return parentFileId;
        }
    }
}
