/*
 * Declares the operations on an archive this computer holds for another: manifest checks and
 * maintenance, saving and deleting file versions as the source backs up, backup start and stop
 * notices, capacity, related sources, queries of versions and contents, and remote restore. The
 * query methods that read versions, contents, metadata and properties declare IOException. Several
 * calls come in pairs of overloads, a short form and a form with an extra batch, callback, wait
 * time or set of maintenance options.
 */
package com.renrilin.backup;

import com.renrilin.archive.key.IEncryptedArchiveKey;
import com.renrilin.backup.identity.IBackupIdentity;
import com.renrilin.backup.manifest.FileContents;
import com.renrilin.backup.manifest.FileVersionSetBatch;
import com.renrilin.backup.manifest.SecureFileVersion;
import com.renrilin.backup.manifest.SecureFileVersionSet;
import com.renrilin.backup.manifest.VersionData;
import com.renrilin.backup.manifest.VersionSet;
import com.renrilin.backup.manifest.target.TargetArchiveProperties;
import com.renrilin.backup.restore.BackupQueryData;
import com.renrilin.backup.restore.RemoteRestoreQueue;
import com.renrilin.backup.restore.SecureRestoreJob;
import com.renrilin.backup.retention.RetentionPolicy;
import com.renrilin.backup.save.BackupData;
import com.renrilin.backup.save.BackupUsageStats;
import com.renrilin.crypto.MD5Value;
import com.renrilin.hash.IDigestValue;
import com.renrilin.io.path.FileId;
import com.renrilin.io.path.SecurePathSet;
import com.renrilin.os.metadata.AMetadata;

import java.io.IOException;
import java.util.Collection;

/**
 * The destination side of a backup: this computer holds another computer's archive (BackupServerV1). The messages of
 * the source (BackupServerMessageReceiver), the backup manager and archive maintenance drive it through these calls.
 */
public interface IBackupServer extends IBackupEntity {

    RemoteRestoreQueue getRemoteRestoreQueue();

    boolean isOkToRemove();

    boolean checkManifestInitialization();

    void enqueueReduceJob(boolean priority);

    void checkBackupReadiness(BackupNotReadyCode notReadyCode);

    /**
     * Takes the source's tx-log checksum, last block number, properties checksum and summed path
     * modification times, plus whether this destination is selected for backup.
     */
    void validateManifest(MD5Value sourceTxLogChecksum, long sourceLastBlockNum, MD5Value sourcePropertiesChecksum,
            long sourcePathsLastModifiedSum, boolean selectedForBackup);

    boolean interruptMaintaining();

    /**
     * The only argument is the checksum of the client's key, not the key.
     */
    void dataKeyChanged(IDigestValue clientKeyChecksum);

    void maintainArchive(boolean required);

    /**
     * The long form takes separate flags for source-length verification, restore verification,
     * required, resetting reduce state, and the DataKeyInfo with the password or custom key.
     */
    void maintainArchive(boolean verifySourceLength, boolean verifyRestore, boolean required, boolean resetReduceState,
            DataKeyInfo dataKeyInfo);

    void migrateManifest();

    boolean pruneFileHistories();

    void backupStarted(Long backupSetId);

    /**
     * Gets the backup set id, the stop code, and two timestamps: the last backup and the last
     * completed backup.
     */
    void backupStopped(Long backupSetId, BackupStopCode stopReasonCode, long lastBackupTimestamp,
            long lastCompletedBackupTimestamp);

    void sendBackupStatsToRemote();

    void setBackupUsageStats(BackupUsageStats usageStats);

    void saveBackupData(BackupData backupData);

    void saveBackupFile(SecureFileVersion fileVersion, VersionData versionData);

    void deleteBackupFile(SecureFileVersion fileVersion);

    void removeBackupFile(FileId fileId, long timestamp);

    void startRemoteRestore(SecureRestoreJob job);

    void stopRemoteRestore(boolean cancelled);

    /**
     * Same as the one above, with a wait time added.
     */
    void stopRemoteRestore(boolean cancelled, long waitTime);

    void setAllottedCapacity(long allotted, boolean allRelated);

    void checkCapacity();

    long getEstimatedFreeSpace();

    /**
     * updateManifestPath declares IOException; setManifestPath, below, declares none.
     */
    void updateManifestPath(String manifestPath) throws IOException;

    void setManifestPath(String manifestPath);

    /**
     * Returns the data key in its encrypted form, an IEncryptedArchiveKey.
     */
    IEncryptedArchiveKey getSecureDataKey();

    void addRelatedSources(Collection<IBackupIdentity> sources);

    void addRelatedSource(IBackupIdentity source);

    Collection<BackupServerV1.RelatedSource> getRelatedSources();

    long getSizeOfAllRelatedManifests();

    SecureFileVersionSet getChildrenFileVersions(BackupQueryData backupQueryData) throws IOException;

    /**
     * Batch overload of the call above.
     */
    SecureFileVersionSet getChildrenFileVersions(BackupQueryData backupQueryData, FileVersionSetBatch batch)
            throws IOException;

    VersionSet getAllVersions(BackupQueryData backupQueryData) throws IOException;

    VersionSet getAllEarlierVersions(BackupQueryData backupQueryData) throws IOException;

    FileContents getFileContents(BackupQueryData backupQueryData) throws IOException;

    /**
     * Takes a FileContents.ProgressCallback in addition to the query.
     */
    FileContents getFileContents(BackupQueryData backupQueryData, FileContents.ProgressCallback callback)
            throws IOException;

    /**
     * One query for many file ids, with one result set for all of them.
     */
    SecureFileVersionSet getClosestFileVersionForAll(BackupQueryData backupQueryData, Collection<FileId> fileIds)
            throws IOException;

    SecureFileVersion getLatestFileVersion(FileId fileId, long sourceId) throws IOException;

    SecureFileVersion getFileVersion(FileId fileId, long sourceId, long timestamp) throws IOException;

    /**
     * The caller supplies the BackupCiphers along with the file, source and timestamp.
     */
    AMetadata getMetadata(FileId fileId, long sourceId, BackupCiphers ciphers, long timestamp) throws IOException;

    /**
     * Returns nothing, so whatever it finds can reach the caller only through the batch passed in;
     * cancelSearchFileVersions is its counterpart.
     */
    void searchFileVersions(BackupQueryData backupQueryData, String searchRegex, boolean fileNameOnly,
            BackupCiphers ciphers, FileVersionSetBatch batch);

    void cancelSearchFileVersions();

    void sendRelatedPaths(long sourceId);

    TargetArchiveProperties getServerProperties() throws IOException;

    boolean isArchiveAvailableAndExists();

    Collection<SecurePathSet> getSecurePathSets();

    RetentionPolicy getRemoteRetentionPolicy();

    /**
     * Getter and setter for one timestamp that the server keeps.
     */
    long getLastShouldRunMaintenanceTimestamp();

    void setLastShouldRunMaintenanceTimestamp(long lastShouldRunMaintenanceTimestamp);
}
