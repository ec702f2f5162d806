/*
 * Sits over the manifest context's data files, which are a transaction log, a file manifest (FMF)
 * and a block manifest, and keeps the backup stats in step with every change. Saves and deletes
 * first commit a transaction record, then update the FMF entry and file history, and then adjust
 * counters. Reads resolve versions by timestamp, where 0 means the current FMF entry. Browsing and
 * restore run getFileContents, then addFileContents, then getChildrenFileVersions and
 * adjustMacVolumes, then getClosestFileVersion, recursing down the tree. Many methods are
 * synchronized on this instance. Private helpers such as getFileVersion expect the caller to
 * already hold that lock.
 */
package com.renrilin.backup.manifest

import com.renrilin.backup.BackupCiphers
import com.renrilin.backup.BackupId
import com.renrilin.backup.manifest.block.BlockManifestDiagnostics
import com.renrilin.backup.manifest.file.FileManifest
import com.renrilin.backup.manifest.file.FileManifestEntryRemovedException
import com.renrilin.backup.manifest.file.ManifestDataFiles
import com.renrilin.backup.manifest.source.MultiSourceBlockManifest
import com.renrilin.backup.manifest.target.MultiSiloBlockArchive
import com.renrilin.backup.manifest.transaction.FileRemoved
import com.renrilin.backup.manifest.transaction.FileTruncated
import com.renrilin.backup.manifest.transaction.ManifestValidated
import com.renrilin.backup.manifest.transaction.VersionAdded
import com.renrilin.backup.manifest.transaction.VersionRemoved
import com.renrilin.backup.save.BackupData
import com.renrilin.backup.save.BackupServerStats
import com.renrilin.backup.save.BackupStats
import com.renrilin.crypto.ICipherPair
import com.renrilin.exception.DebugException
import com.renrilin.hash.MD5Digest
import com.renrilin.io.path.FileId
import com.renrilin.io.path.Path
import com.renrilin.logging.Logger
import com.renrilin.logging.LoggerFactory
import com.renrilin.os.file.FileStat
import com.renrilin.throttle.IThrottlerInstance

import java.util.Arrays

/**
 * Wraps a [ManifestDataFiles].
 */
abstract class AgentManifest(private val mgr: IAgentManifestContext) {

    /**
     * Taken once from the context at construction and may be null. The txLog, fileManifest and
     * blockManifest getters use !! on it, so they throw if it is null; isOpen is the check that
     * avoids this.
     */
    private val dataFiles: ManifestDataFiles? = mgr.dataFiles

    /**
     * Taken once from the context. saveBackupData casts it to BackupServerStats, so that path
     * needs server-side stats.
     */
    private val stats: BackupStats = mgr.stats

    /**
     * True only when the data files exist and also report themselves open.
     */
    val isOpen: Boolean
        get() = dataFiles != null && dataFiles!!.isOpen

    /**
     * Clears all three stores in this order: transaction log, file manifest, block manifest. It is
     * not synchronized, so it does not exclude concurrent synchronized writers.
     */
    fun clearManifest() {
        txLog.clear()
        fileManifest.clear()
        blockManifest.clear()
    }

    /**
     * Read from dataFiles on every access. None of these three getters caches its result.
     */
    val txLog: TransactionLog
        get() = dataFiles!!.transactionLog

    val fileManifest: FileManifest
        get() = dataFiles!!.fileManifest

    val blockManifest: IMultiBlockManifest
        get() = dataFiles!!.blockManifest

    /**
     * @throws RuntimeException | if the block manifest is not a MultiSourceBlockManifest
     */
    fun getSourceBlockManifest(): MultiSourceBlockManifest {
        val x = blockManifest
        // A safe cast. Any other block manifest type is logged and turned into a RuntimeException,
        // whose message assumes the other kind is a destination manifest.
        return x as? MultiSourceBlockManifest
            ?: run {
                log.error("getSourceBlockManifest called when blockManifest ({}) wasn't a MultiSourceBlockManifest", x)
                throw RuntimeException("getSourceBlockManifest called on a destination manifest")
            }
    }

    /**
     * @throws RuntimeException | if the block manifest is not a MultiSiloBlockArchive
     */
    fun getBlockArchive(): MultiSiloBlockArchive {
        val x = blockManifest
        // The mirror of getSourceBlockManifest: if the block manifest is not an archive, it logs
        // and throws a RuntimeException.
        return x as? MultiSiloBlockArchive
            ?: run {
                log.error("getBlockArchive called when blockManifest ({}) wasn't a MultiBlockArchive", x)

                throw RuntimeException("getBlockArchive called on a source manifest")
            }
    }

    /** Source only - stores a block in the source block manifest */
    fun saveSourceBlock(sourceBlock: SourceBlock) {
        // Casts the SourceBlock to BlockRecord before adding it. Unlike saveBackupData, this
        // method is not synchronized.
        getSourceBlockManifest().addBlockRecord(sourceBlock as BlockRecord)
    }

    /**
     * Adds the record to the archive, then updates three counters by the same length. For a
     * backupLength of 4096, session bytes sent rise by 4096, estimated free space falls by 4096
     * and manifest size rises by 4096. It returns 4096.
     */
    @Synchronized
    fun saveBackupData(backupData: BackupData): Int {
        getBlockArchive().addBlockRecord(backupData as BlockRecord)
        val backupLength = backupData.backupLength
        (stats as BackupServerStats).run {
            incrementSessionActualBytesSent(backupLength)
            // Negated and widened to Long, so the free-space estimate shrinks by the stored
            // length.
            adjustEstimatedFreeSpace(-backupLength.toLong())
            adjustManifestSize(backupLength)
        }
        return backupLength
    }

    @Synchronized
    fun getBackupData(blockNumber: Long): BackupData? {
        return getBlockArchive().getBackupData(blockNumber)
    }

    /**
     * This method is synchronized to prevent multi-thread corruption.
     *
     * @param fileVersion
     * @param versionData
     */

    @Synchronized
    fun saveBackupFile(fileVersion: SecureFileVersion, versionData: VersionData, keepBlockState: Byte) {
        // The version is committed (transaction record plus FMF save) before any blocks are
        // marked, so block marking always refers to a version that is already saved.
        commitFileVersion(fileVersion, versionData)
        // Block marking only happens when BlockRecord.isKeepState accepts keepBlockState.
        // Otherwise the blocks are left as they are.
        if (BlockRecord.isKeepState(keepBlockState)) {
            val fh = fileManifest.getFileHistory(fileVersion.fileId)
            // Takes the block list recorded for this version's timestamp. If it is null, no block
            // is marked.
            val blockList = fh.getBlockList(versionData.timestamp)
            if (blockList != null) {
                if (finer()) {
                    log.trace(
                        msg(
                            "Marking blocks as in-use." +
                                    " keepBlockState=" + keepBlockState +
                                    ", #blocks" + blockList.size +
                                    ", $fileVersion"
                        )
                    )
                }
                // Sorts the returned array in place, so markAsKeep is called in ascending
                // block-number order.
                Arrays.sort(blockList)
                val bmf = blockManifest
                for (blockNumber in blockList) {
                    bmf.markAsKeep(blockNumber, keepBlockState)
                }
            }
        }
        if (finer()) {
            log.trace(msg("Done *saving* a backup file. $fileVersion"))
        }
    }

    @Synchronized
    fun deleteBackupFile(fileVersion: SecureFileVersion) {
        // The assert is only checked when JVM assertions are enabled. Either way the delete is
        // committed with null versionData.
        assert(fileVersion.version.isDeleted)
        commitFileVersion(fileVersion, null)
        if (finer()) {
            log.trace(msg("Done *deleting* a backup file. $fileVersion"))
        }
    }

    /**
     * Should be called for both creates/updates as well as deletes.. versionData is null for deletes.
     *
     * @param fileVersion
     * @param versionData
     */

    private fun commitFileVersion(fileVersion: SecureFileVersion, versionData: VersionData?) {
        // VersionAdded is written for saves and deletes alike, and always before the FMF is
        // updated.
        txLog.commitTransaction(VersionAdded(fileVersion.version.timestamp, fileVersion.fileId))
        // Returns true when this save created a new FMF entry rather than updating an existing
        // one. That result alone decides whether the backed-up file count grows.
        val newFile = fileManifest.saveSecureBackupFileVersionData(
            fileVersion, versionData,
            false
        )
        // Every commit counts as one completed file for the session. Only new files raise the
        // total backed-up count.
        stats.incrementSessionFilesCompleted(1)
        if (newFile)
            stats.adjustNumFilesBackedUp(1)
    }

    /**
     * This method is synchronized to prevent multi-thread corruption.
     *
     * @param fileId
     * @param timestamp
     */

    @Synchronized
    fun removeBackupFile(fileId: FileId?, timestamp: Long, reason: RemoveBackupFileReason) {
        val fm = fileManifest
        // Each flag of the reason is applied on its own. The FMF entry is deleted, and then at
        // most one of the REMOVED or TRUNCATED records is written.
        if (reason.deleteSecureBackupFile) {
            fm.removeSecureBackupFile(fileId)
        }
        if (reason.writeRemoved) {
            txLog.commitTransaction(FileRemoved(timestamp, fileId))
        }
        if (reason.writeTruncated) {
            txLog.commitTransaction(FileTruncated(timestamp, fileId))
        }
        // The backed-up count drops by one for every reason, including ones that leave the FMF
        // entry in place, such as JUST_WRITE_TRUNCATED.
        stats.adjustNumFilesBackedUp(-1)
    }

    @Synchronized
    fun removeBackupFile(fileId: FileId?, reason: RemoveBackupFileReason) {
        // Uses the current wall-clock time as the timestamp of the transaction record.
        removeBackupFile(fileId, System.currentTimeMillis(), reason)
    }

    /**
     * Each constant is a fixed combination of the three flags. No constant sets both writeRemoved
     * and writeTruncated, so one call writes at most one transaction record.
     */
    enum class RemoveBackupFileReason private constructor(
        /**
         * need to delete FMF entry
         */
        val deleteSecureBackupFile: Boolean,
        /**
         * need to write a REMOVED record to the tx log.
         */
        val writeRemoved: Boolean,
        /**
         * need to write a TRUNCATED record to the tx log.
         */
        val writeTruncated: Boolean
    ) {
        JUST_DELETE_FMF(true, false, false),
        JUST_WRITE_REMOVED(false, true, false),
        DELETE_FMF_AND_WRITE_REMOVED(true, true, false),
        JUST_WRITE_TRUNCATED(false, false, true),
        DELETE_FMF_AND_WRITE_TRUNCATED(true, false, true)
    }

    /**
     * This method is synchronized to prevent multi-thread corruption.
     *
     * @param fileId
     * @param timestamp
     */

    @Synchronized
    fun getVersion(fileId: FileId?, timestamp: Long): Version? {
        // Looks for a version at exactly this timestamp. It returns null when the file has no
        // version history or no version at that time.
        val versionHistory = fileManifest.getVersionHistory(fileId)
        return versionHistory?.getVersion(timestamp)
    }

    /**
     * This method is synchronized to prevent multi-thread corruption.
     *
     * @param fileId
     * @return last version of the SecureBackupFile
     */

    @Synchronized
    fun getLastVersion(fileId: FileId?): Version? {
        // Takes the version from the FMF entry's current file version, not from the history. This
        // can be a deleted version.
        val sfv = fileManifest.getSecureBackupFileVersion(fileId)
        return sfv?.version
    }

    /**
     * This method is synchronized to prevent multi-thread corruption.
     *
     *
     * If timestamp is 0 the last version is read from the FMF, otherwise the closest version is read from the FH.
     *
     * @param fileId
     * @param timestamp
     * @return closest version of the SecureBackupFile
     */

    @Synchronized
    fun getClosestVersion(fileId: FileId?, timestamp: Long): Version? {
        // A timestamp of 0 means "latest", so the FMF entry is used instead of searching the
        // history.
        if (timestamp == 0L) {
            return getLastVersion(fileId)
        }
        val versionHistory = fileManifest.getVersionHistory(fileId)
        return versionHistory?.getClosestVersion(timestamp)
    }


    @Synchronized
    fun getVersions(fileId: FileId?): Collection<Version>? {
        // A missing history gives an empty list rather than null.
        val versionHistory = fileManifest.getVersionHistory(fileId)
        if (versionHistory != null) {
            return versionHistory.getAllVersions()
        } else {
            return ArrayList(0)
        }
    }


    @Synchronized
    fun getVersionSet(fileId: FileId?): VersionSet {
        // Copies the versions into a new VersionSet, so callers get a separate set they can
        // change.
        val vhVersions = getVersions(fileId)
        val versionSet = VersionSet()
        if (vhVersions != null) {
            versionSet.addAll(vhVersions)
        }
        return versionSet
    }

    @Synchronized
    fun getFileVersion(fileId: FileId?, timestamp: Long): SecureFileVersion? {
        // Needs an exact timestamp match. On a match, the version is paired with the file's
        // current backup file from the FMF.
        val version = getVersion(fileId, timestamp)
        if (version != null) {
            return getFileVersion(fileId, version)
        } else {
            if (finer()) {
                log.trace("Version NOT found for fileId={}, timestamp={}", fileId, timestamp)
            }
            return null
        }
    }

    /**
     * This method is synchronized to prevent multi-thread corruption.
     *
     * @param fileId
     * @param timestamp
     * @return closest version of the SecureBackupFile
     */

    @Synchronized
    fun getClosestFileVersion(fileId: FileId?, timestamp: Long): SecureFileVersion? {
        // A timestamp of 0 returns the FMF entry directly, even if its version is deleted. The
        // deleted check is left to the caller.
        if (timestamp == 0L) {
            return fileManifest.getSecureBackupFileVersion(fileId)
        }

        val version = getClosestVersion(fileId, timestamp)
        if (version != null) {
            return getFileVersion(fileId, version)
        } else {
            if (finer()) {
                log.trace("*Closest* Version NOT found for fileId={}, timestamp={}", fileId, timestamp)
            }
            return null
        }
    }

    /**
     * This method is synchronized to prevent multi-thread corruption.
     *
     * @param timestamp
     * @return Children of closest version
     */

    @Synchronized
    fun getChildrenFileVersions(fileId: FileId?, timestamp: Long, includeDeleted: Boolean): SecureFileVersionSet {
        return getChildrenFileVersions(fileId, timestamp, includeDeleted, null)
    }

    /**
     * This method is synchronized to prevent multi-thread corruption.
     *
     * @param timestamp
     * @return Children of closest version
     */

    @Synchronized
    fun getChildrenFileVersions(
        fileId: FileId?,
        timestamp: Long,
        includeDeleted: Boolean,
        batch: FileVersionSetBatch?
    ): SecureFileVersionSet {
        // The batch is passed through to the FMF child lookup. The list it returns is changed in
        // place by adjustMacVolumes.
        val childFileIds = fileManifest.getChildrenFileIds(fileId, batch)
        // Only non-empty lists are adjusted, so an empty or null result goes straight to the
        // version lookup.
        if (childFileIds != null && !childFileIds.isEmpty()) {
            adjustMacVolumes(fileId, childFileIds)
        }
        // The collection overload takes the latest non-deleted FMF versions when timestamp is 0
        // and deleted files are excluded. Otherwise it searches each file's history.
        return getClosestFileVersion(childFileIds, timestamp, includeDeleted)
    }

    /**
     * Modifies the childFileIds collection for the macOS "/Volumes" folder.
     * Under FileId.ROOT_ID the children of "/Volumes" are added to childFileIds (to support drilling into the
     * logical volume directories, e.g. "Macintosh HD"), and "/" is dropped when it holds nothing but "/Volumes".
     * Under FileId.SLASH_ID the "/Volumes" entry is removed.
     */
    private fun adjustMacVolumes(fileId: FileId?, childFileIds: MutableList<FileId?>) {
        if (FileId.ROOT_ID.equals(fileId)) {
            // Loops over a copy because childFileIds gets entries added and "/" removed inside the
            // loop.
            val copy: MutableList<FileId?> = ArrayList(childFileIds)
            for (rootLevelFileId in copy) {
                if (FileId.SLASH_ID.equals(rootLevelFileId)) {
                    val slashesChildFileIds = fileManifest.getChildrenFileIds(rootLevelFileId)
                    if (slashesChildFileIds != null) {
                        val additional: MutableList<FileId?> = ArrayList()

                        // Counts how many of the children of "/" are the Volumes entry. This count
                        // decides below whether "/" can be hidden.
                        var numVolumes = 0
                        for (slashChildFileId in slashesChildFileIds) {
                            if (FileId.VOLUMES_ID.equals(slashChildFileId)) {
                                ++numVolumes
                                val volumeChildFileIds =
                                    fileManifest.getChildrenFileIds(slashChildFileId)
                                if (volumeChildFileIds != null) {
                                    additional.addAll(volumeChildFileIds)
                                }
                            }
                        }
                        // Nothing changes unless the Volumes folder actually gave some children.
                        if (!additional.isEmpty()) {
                            childFileIds.addAll(additional)
                            // If "/" holds only Volumes (1 child, numVolumes 1), then "/" is
                            // dropped and the root shows the volume directories instead. If "/"
                            // also holds another folder (2 children against 1), "/" stays next to
                            // the added volumes.
                            if (slashesChildFileIds.size == numVolumes) {
                                childFileIds.remove(rootLevelFileId)
                            }
                        }
                    }
                }
            }
        } else if (FileId.SLASH_ID.equals(fileId)) {
            // When listing "/", the Volumes entry is hidden, since its children are shown at the
            // root level.
            childFileIds.removeIf { t: FileId? -> FileId.VOLUMES_ID.equals(t) }
        }
    }

    /**
     * This method is synchronized to prevent multi-thread corruption.
     *
     * @param fileIds
     * @param timestamp
     * @return set of version at timestamp for each fileId given (or last non-deleted version if timestamp == 0 and
     * deleted files are not included)
     */

    @Synchronized
    fun getClosestFileVersion(
        fileIds: Collection<FileId?>?,
        timestamp: Long,
        includeDeleted: Boolean
    ): SecureFileVersionSet {
        // The fast path: the latest versions come straight from the FMF entries, and no history
        // search is done.
        if (timestamp == 0L && !includeDeleted) {
            return getLatestNonDeletedFileVersion(fileIds)
        }

        return getClosestFileVersionImpl(fileIds, timestamp, includeDeleted)
    }


    /**
     * Not synchronized. Ids with no FMF entry and ids whose current version is deleted are both
     * left out, so the result can be smaller than fileIds.
     */
    fun getLatestNonDeletedFileVersion(fileIds: Collection<FileId?>?): SecureFileVersionSet {
        val fileVersionSet = SecureFileVersionSet()
        if (fileIds != null) {
            for (fileId in fileIds) {
                val secureFileVersion = fileManifest.getSecureBackupFileVersion(fileId)
                if (secureFileVersion != null) {
                    if (!secureFileVersion.version.isDeleted) {
                        fileVersionSet.add(secureFileVersion)
                    }
                }
            }
        }
        return fileVersionSet
    }

    /**
     * @param fileIds
     * @param timestamp
     * @return set of versions at timestamp for each fileId given
     */

    private fun getClosestFileVersionImpl(
        fileIds: Collection<FileId?>?,
        timestamp: Long,
        includeDeleted: Boolean
    ): SecureFileVersionSet {
        val fileVersionSet = SecureFileVersionSet()
        if (fileIds != null) {
            for (fileId in fileIds) {
                // Ids with no version history are only logged and add nothing to the result.
                val vh = fileManifest.getVersionHistory(fileId)
                if (vh == null) {
                    log.trace("No version history for fileId={}", fileId)
                } else {
                    var version: Version? = null
                    if (includeDeleted) {
                        // When deleted versions are wanted, a different history lookup is used,
                        // and whatever it returns is kept even if deleted.
                        version = vh.getClosestVersionWithUpdatedLength(timestamp)
                    } else {
                        version = vh.getClosestVersion(timestamp)
                        // If the closest version is deleted, the whole id is skipped. There is no
                        // fallback to an earlier non-deleted version here.
                        if (version != null && version.isDeleted) {
                            log.trace("Skipping deleted fileId={} timestamp={}", fileId, version.timestamp)
                            continue
                        }
                    }
                    log.trace("Found version for fileId={} version={}", fileId, version)
                    if (version != null) {
                        // Pairs the history version with the backup file from the current FMF
                        // entry. With no FMF entry the result is null and the id is dropped.
                        val secureFileVersion = getFileVersion(fileId, version)
                        if (secureFileVersion != null) {
                            fileVersionSet.add(secureFileVersion)
                        } else {
                            log.trace("No SecureFileVersion for fileId={} version={}", fileId, version)
                        }
                    } else {
                        log.trace("No version for fileId={}", fileId)
                    }
                }
            }
        }
        return fileVersionSet
    }

    /**
     * @param fileVersion
     * @param includeDeleted
     * @return true if the version exists and is not deleted, or deleted versions are included
     */

    private fun shouldInclude(fileVersion: IFileVersion?, includeDeleted: Boolean): Boolean {
        // A null version is never included. A deleted version is included only when includeDeleted
        // is true.
        if (fileVersion != null) {
            val deleted = fileVersion.version.isDeleted
            return !deleted || includeDeleted
        }
        return false
    }

    /**
     * This method is synchronized.
     *
     * @param timestamp     if 0 then include last version
     * @param includeDeleted
     * @return SecureFileVersionSet
     */

    @Synchronized
    fun searchForFileVersions(
        searchRegex: String?,
        fileNameOnly: Boolean,
        timestamp: Long,
        includeDeleted: Boolean,
        ciphers: BackupCiphers?,
        batch: FileVersionSetBatch?
    ): SecureFileVersionSet {
        val fileVersionSet = SecureFileVersionSet()
        // Matching is done by the FMF against the source paths, with the ciphers given. The batch
        // can also be canceled partway through the loops below.
        val matchingFileVersions =
            fileManifest.getFileVersionsBySourcePath(searchRegex, fileNameOnly, ciphers, batch)

        // A timestamp of 0 keeps the matched versions as they are, filtering only deleted ones.
        if (timestamp == 0L) {
            for (psfv in matchingFileVersions) {
                // Cancellation is checked before each match, so a canceled search returns the
                // versions collected so far.
                if (batch != null && batch.isCanceled) {
                    log.trace("searchForFileVersions: search canceled")
                    break
                }
                if (shouldInclude(psfv, includeDeleted)) {
                    fileVersionSet.add(psfv)
                }
            }
        } else {
            for (psfv in matchingFileVersions) {
                if (batch != null && batch.isCanceled) {
                    log.trace("searchForFileVersions: search canceled")
                    break
                }
                // With a real timestamp, each match is looked up again through the single-id
                // overload, so the version at that time replaces the matched one.
                val fv = getClosestFileVersion(psfv.fileId, timestamp)
                if (shouldInclude(fv, includeDeleted)) {
                    fileVersionSet.add(fv!!)
                }
            }
        }
        return fileVersionSet
    }

    /**
     * This method is synchronized to prevent multi-thread corruption.
     *
     * @param fileId
     * @param timestamp
     * @param includeDeleted
     * @param callback
     */

    @Synchronized
    fun getFileContents(
        fileId: FileId?,
        timestamp: Long,
        includeDeleted: Boolean,
        callback: FileContents.ProgressCallback?
    ): FileContents {
        // Stays true unless the tree walk stops early. Only a completed walk marks the contents
        // done.
        var go = true
        val fileContents = FileContents(fileId, callback)
        // A timestamp of 0 takes the current FMF entry. Any other value takes the closest version
        // in the history.
        var fileVersion = getClosestFileVersion(fileId, timestamp)
        if (shouldInclude(fileVersion, includeDeleted)) {
            go = addFileContents(fileContents, fileVersion!!, timestamp, includeDeleted)
        } else {
            if (finer()) {
                log.trace("getFileContents(): Skipping deleted fileVersion={}", fileVersion)
            }
        }
        // If the top version is excluded, go stays true, so an empty FileContents is still marked
        // done.
        if (go == true) {
            fileContents.setDone(true)
        }
        return fileContents
    }

    /**
     * @param fileContents
     * @param fileVersion
     * @param timestamp
     * @param includeDeleted
     * @return false if adding was stopped or the thread was interrupted
     */
    private fun addFileContents(
        fileContents: FileContents,
        fileVersion: SecureFileVersion,
        timestamp: Long,
        includeDeleted: Boolean
    ): Boolean {
        // A local copy of the parameter, reassigned to each child while looping below.
        var fileVersion = fileVersion
        var go = true
        val fileId = fileVersion.fileId
        // A live version is added directly. A deleted one is replaced by the closest non-deleted
        // version at its timestamp, paired with the same backup file. If there is none, nothing is
        // added for this node, but its children are still walked.
        if (!fileVersion.version.isDeleted) {
            go = fileContents.addToContents(fileVersion)
        } else {
            val vh = fileManifest.getVersionHistory(fileId)
            val lastNonDeleted = vh?.getClosestNonDeletedVersion(fileVersion.timestamp)
            if (lastNonDeleted != null) {
                go = fileContents.addToContents(
                    SecureFileVersion(fileVersion.backupFile, lastNonDeleted)
                )
            }
        }
        // Stops when addToContents returns false or the thread's interrupt flag is set.
        // Thread.isInterrupted only reads the flag and does not clear it.
        if (!(go && !Thread.currentThread().isInterrupted)) {
            if (finer()) {
                log.trace("addFileContents(): interrupted")
            }
            return false
        }
        // Children are looked up at the same timestamp, so recursion depth follows directory
        // depth. The synchronized calls here re-enter this instance's lock, which the current
        // thread already holds.
        val childFileVersions =
            getChildrenFileVersions(fileId, timestamp, includeDeleted)
        if (childFileVersions.size() > 0) {
            for (fv in childFileVersions.getFileVersions()) {
                fileVersion = fv
                if (shouldInclude(fileVersion, includeDeleted)) {
                    // A false result from any descendant returns false right away, up through
                    // every level of the recursion.
                    go = addFileContents(fileContents, fileVersion!!, timestamp, includeDeleted)
                    if (!(go && !Thread.currentThread().isInterrupted)) {
                        if (finer()) {
                            log.trace("addFileContents(): interrupted")
                        }
                        return false
                    }
                } else {
                    if (finer()) {
                        log.trace("addFileContents(): Skipping deleted fileVersion={}", fileVersion)
                    }
                }
            }
        }
        return true
    }

    /**
     * This method is NOT synchronized.
     *
     * @param fileId
     * @param version
     */

    private fun getFileVersion(fileId: FileId?, version: Version): SecureFileVersion? {
        // Returns null with a warning when the FMF has no entry. Callers treat that null as "skip
        // this id".
        var fileVersion: SecureFileVersion? = null
        val entry = fileManifest.getSecureBackupFileVersion(fileId)
        if (entry != null) {
            fileVersion = SecureFileVersion(entry.backupFile, version)
        } else {
            log.warn(msg("BackupFile not found for version - fileId=$fileId $version"))
        }
        return fileVersion
    }

    /**
     * This method is synchronized to prevent multi-thread corruption.
     *
     * @param fileId
     * @param timestamp
     * @return rolled back BackupFile or null
     */

    @Synchronized
    fun rollbackVersion(fileId: FileId?, timestamp: Long): SecureBackupFile? {
        val fm = fileManifest
        // An id with no FMF entry gives null. Otherwise the entry's backup file is returned
        // whether or not the removal succeeds.
        val entry = fm.getEntry(fileId)
        if (entry != null) {
            val svf = entry.secureFileVersion
            try {
                // The history is found through the entry's pointer. If the FMF drops a bad entry
                // during this, a FileManifestEntryRemovedException results, which is logged and
                // ignored.
                val fh = fm.getFileHistory(entry.fileHistoryPointer)
                val bf = svf.backupFile
                // Passing false means a rollback writes no VersionRemoved record to the
                // transaction log.
                removeVersion(bf, timestamp, fh, false)
            } catch (e: FileManifestEntryRemovedException) {
                log.warn("Bad FMF entry was removed while rolling back a version, ignoring - fileId={}", fileId)
            }
            return svf.backupFile
        }
        return null
    }

    /**
     * This method is synchronized to prevent multi-thread corruption.
     *
     * @param backupFile
     * @param timestamp
     * @param commitTxRecord
     */

    @Synchronized
    fun removeVersion(
        backupFile: SecureBackupFile,
        timestamp: Long,
        fileHistory: FileHistory,
        commitTxRecord: Boolean
    ) {
        // Needs a version at exactly this timestamp. If there is none, only a warning is logged
        // and nothing is saved or committed.
        val version = fileHistory.getVersionData(timestamp) as Version?
        if (version != null) {
            // remove from fh before committing and saving
            fileHistory.removeVersionData(timestamp)


            // Saving after removal makes the FMF entry point at the new last version. If no
            // version is left, the file is removed instead.
            saveModifiedBackupFile(backupFile, fileHistory)
            // The transaction record is written only after the FMF has been saved.
            if (commitTxRecord == true) {
                txLog.commitTransaction(VersionRemoved(timestamp, backupFile.fileId))
            }
            if (finer()) {
                log.trace(
                    msg(
                        "Done removing a version - backupFile=$backupFile, " +
                                "timestamp=$timestamp, $fileHistory"
                    )
                )
            }
        } else {
            log.warn(
                msg(
                    "Failed to find Version during removeVersion! timestamp=$timestamp, backupFile=$backupFile, " +
                            "commitTxRecord=$commitTxRecord, fileHistory=$fileHistory"
                )
            )
        }
    }

    /**
     * This method is synchronized to prevent multi-thread corruption.
     *
     * @param backupFile
     * @param fileHistory
     * @param versionsToRemove
     * @param reverseOrder     remove from the fh one version at a time using fh.removeVersionData(ts) instead of
     * fh.removeVersionDatas()
     * @param commitTxRecords
     */

    @Synchronized
    fun removeVersions(
        backupFile: SecureBackupFile,
        fileHistory: FileHistory,
        versionsToRemove: Collection<VersionData>,
        reverseOrder: Boolean,
        commitTxRecords: Boolean
    ) {
        // When reverseOrder is true, each version is removed one at a time by its timestamp, in
        // the collection's iteration order. Otherwise the history removes them all in one call.
        if (reverseOrder) {
            for (version in versionsToRemove) {
                // remove from fh before committing and saving
                fileHistory.removeVersionData(version.timestamp)
            }
        } else {
            fileHistory.removeVersionDatas(versionsToRemove)
        }

        // A single save after all removals, so the FMF entry ends up reflecting only the last
        // remaining version.
        saveModifiedBackupFile(backupFile, fileHistory)

        if (commitTxRecords == true) {
            val txLog = txLog
            val fileId = backupFile.fileId
            // Writes one VersionRemoved record per removed version, all for the same fileId.
            for (version in versionsToRemove) {
                txLog.commitTransaction(VersionRemoved(version.timestamp, fileId))
            }
        }
        if (finer()) {
            log.trace(
                msg(
                    "Done removing versions - backupFile=$backupFile," +
                            " #versions removed=" + versionsToRemove.size +
                            ", commitTxRecords=" + commitTxRecords +
                            ", $fileHistory"
                )
            )
        }
    }

    private fun saveModifiedBackupFile(backupFile: SecureBackupFile, fileHistory: FileHistory) {
        // A null last version means the history is now empty. The backup file is then removed from
        // the FMF and the backed-up count drops by one.
        val lastVersionData = fileHistory.lastVersionData as Version?
        if (lastVersionData != null) {
            val svf = SecureFileVersion(backupFile, fileHistory.lastVersionData as Version?)
            fileManifest.saveSecureBackupFileVersionAndFileHistory(svf, fileHistory)
        } else {
            // All versions were removed so removing backup file as well.
            log.debug(msg("Last version was removed so removing backup file for $backupFile"))
            fileManifest.removeSecureBackupFile(backupFile.fileId)
            stats.adjustNumFilesBackedUp(-1)
        }
    }

    @Synchronized
    fun manifestValidated(timestamp: Long) {
        // Clearing first means the transaction log afterwards holds only this single
        // ManifestValidated record.
        txLog.clear()
        txLog.commitTransaction(ManifestValidated(timestamp))
        if (finer()) {
            log.trace(msg("Manifest Validated!"))
        }
    }

    /**
     * @param missingParents
     */

    @Synchronized
    fun addMissingParents(missingParents: List<Manifest.MissingParentItem>) {
        val fmf = fileManifest
        for (item in missingParents) {
            val svf = item.secureFileVersion
            // Parents already in the FMF are skipped. Unlike commitFileVersion, no transaction
            // record is written and no session completion is counted.
            if (!fmf.contains(svf.fileId)) {
                log.info(msg("Saving missing parent - $svf"))
                val newFile = fmf.saveSecureBackupFileVersionData(
                    svf,
                    item.versionData,
                    false
                )
                if (newFile) {
                    stats.adjustNumFilesBackedUp(1)
                }
            }
        }
    }

    /**
     * Adds items for the missing parents of child, walking up the parent paths.
     *
     * @param missingParents
     * @param child
     */

    @Synchronized
    fun buildMissingParentItems(
        missingParents: MutableList<Manifest.MissingParentItem>,
        child: BackupFile,
        cipher: ICipherPair
    ) {
        try {
            // The backup id is only used in trace and warn messages inside buildMissingParent.
            val missingParentResult = buildMissingParent(mgr.backupId, child, cipher)
            if (missingParentResult == null) {
                return
            }
            missingParents.add(missingParentResult.item)
            // Recurses with the synthetic parent as the new child, and stops when there is no
            // grandparent path or when buildMissingParent returns null.
            if (missingParentResult.parentPath != null) {
                buildMissingParentItems(missingParents, missingParentResult.backupFile, cipher)
            }
        } catch (e: RuntimeException) {
            val d = DebugException("RuntimeException building missing parent for child=$child, missingParents=$missingParents, $e", e)
            log.warn(d.message, d)
        }
    }

    /**
     * Appends "; " and toString(), so every message carries the context, as "AgentManifest[...]".
     */
    private fun msg(msg: String): String {
        return msg + "; " + this
    }

    val backupId: BackupId?
        get() = mgr.backupId

    /**
     * parentPath holds the grandparent's path and parentFileId the grandparent's id. The caller
     * uses parentPath only to decide whether to keep walking up.
     */
    class MissingParentResult(
        val item: Manifest.MissingParentItem,
        val backupFile: BackupFile,
        /**
         * null if the missing parent has no parent path
         */
        val parentPath: String?,
        val parentFileId: FileId
    )

    override fun toString(): String {
        return "AgentManifest[$mgr]"
    }

    /**
     * Not synchronized. It dumps the transaction log, then the FMF, then the block manifest,
     * between START and DONE log lines.
     */
    fun dump(timestamp: Long, details: Boolean, ciphers: BackupCiphers?) {
        log.info(msg("START dump. details=$details"))
        txLog.dumpTL(timestamp)
        fileManifest.dumpFMF(timestamp, details, ciphers)
        blockManifest.dumpBMF(timestamp)
        log.info(msg("DONE dump. details=$details"))
    }

    fun diagnoseBlockManifest(
        verifyChecksums: Boolean,
        dumpToCSV: Boolean,
        ti: IThrottlerInstance?
    ) {
        // A source manifest is diagnosed under its target id, and any other manifest under its
        // source id.
        val guid = if (mgr.isSourceManifest) mgr.targetId else mgr.sourceId
        val diagnostics = BlockManifestDiagnostics(guid, blockManifest)
        diagnostics.setDumpToCSV(dumpToCSV)
        // Checksum verification is turned on only for non-source manifests. The CSV dump setting
        // applies to both kinds.
        if (!mgr.isSourceManifest) {
            diagnostics.setVerifyChecksums(verifyChecksums)
        }
        // The throttler is only set when one is given. Otherwise the diagnostics keep their own
        // default.
        ti?.run {
            diagnostics.setThrottlerInstance(this)
        }
        diagnostics.diagnose()
    }

    companion object {
        private val log: Logger = LoggerFactory.getLogger(AgentManifest::class.java)

        /**
         * Builds a missing parent item for the parent directory of child, or returns null if none is needed.
         */

        private fun buildMissingParent(
            actualBackupId: BackupId?,
            child: BackupFile,
            cipher: ICipherPair
        ): MissingParentResult? {
            // Resource files never cause parent entries to be built.
            if (FileStat.isResourceFile(child.fileType)) {
                log.trace(
                    "buildMissingParent(): " + actualBackupId + " Ignoring resource file. " + child.fileId
                )
                return null
            }

            // A child whose parent is ROOT needs no synthetic parent, which also ends the
            // recursion in buildMissingParentItems.
            if (child.parentFileId.equals(FileId.ROOT_ID)) {
                log.trace(
                    "buildMissingParent(): {} Ignoring file because missing parent is ROOT. {}",
                    actualBackupId,
                    child.fileId
                )
                return null
            }

            val path = Path.getSafePath(Path.getParentPath(child.sourcePath))
            // The id is derived from the parent path. The !! throws if no id can be derived, and
            // buildMissingParentItems catches that.
            var parentFileId: FileId = FileId.getFileId(path)!!
            // On a mismatch, the child's own parent id is used, while the entry keeps the path
            // derived from sourcePath.
            if (!parentFileId.equals(child.parentFileId)) {
                log.warn(
                    "buildMissingParent(): {} fileId DOES NOT MATCH child's parentFileId! " +
                            "actual={}, child={}, USING child's parent file id!",
                    actualBackupId, parentFileId, child
                )
                parentFileId = child.parentFileId
            }
            // A null grandparent path makes the grandparent ROOT_ID, and it also stops the upward
            // walk.
            val grandparentPath = Path.getParentPath(path)?.let { Path.getSafePath(it) }
            var ggId: FileId
            if (grandparentPath == null) {
                ggId = FileId.ROOT_ID
            } else {
                ggId = FileId.getFileId(grandparentPath)
            }

            val fileType: Byte = 1
            val bf = BackupFile(
                parentFileId,
                ggId,
                fileType,
                path
            )
            // The source checksum is the MD5 of the path string, since the synthetic directory has
            // no content to hash.
            val md5 = MD5Digest()
            md5.update(path)
            val srcChecksum = md5.digest()

            val fh = FileHistory(parentFileId)
            // Created and modified times are both set to the current time, and the size is 0.
            val now = System.currentTimeMillis()
            val version = Version(now, now, 0, srcChecksum, fileType)
            // A new history is given one version with an empty block list, and this becomes the
            // entry's only version.
            val vd = fh.newVersionData(version, 4.toShort(), -1, null, *LongArray(0))
            fh.addVersionData(vd)
            val fv = FileVersion(bf, version)
            // The file version is wrapped with the given cipher before it is returned for saving.
            val svf = SecureFileVersion(fv, cipher)

            return MissingParentResult(Manifest.MissingParentItem(svf, vd), bf, grandparentPath, ggId)
        }

        /**
         * Used to skip building trace messages when trace logging is off.
         */
        private fun finer(): Boolean {
            return log.isTraceEnabled
        }
    }
}
