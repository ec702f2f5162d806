/*
 * Holds the settings a manifest manager is opened with: the manifest path, the source and target
 * id pair, the source and soft-delete flags, the block data file size, a handler and cache tuning
 * values. The backup id, the flags and the data file size are final and fixed by the constructor;
 * the path, usingForBackup, the handler and the cache values can change later through setters.
 * getSourceId and getTargetId read back from the BackupId the constructor builds from the two ids
 * passed in, rather than from separate fields.
 */
package com.renrilin.backup.manifest;

import com.renrilin.backup.BackupId;

/**
 * Configuration parameters for the ManifestManager.
 */
public class ManifestConfiguration {

    /**
     * Not final because updatePaths can replace it after construction.
     */
    private String manifestPath;

    private final BackupId backupId;

    private final boolean isSourceManifest;

    private final boolean softDelete;

    // This is set/pulled out by the manifest manager on open to let us know
    // if the current manifest shouldn't use indexes
    private boolean usingForBackup;

    private final long blockArchiveDataFileSize;

    /**
     * Null until setHandler is called, since the constructor does not set it.
     */
    private ManifestManager.IManifestManagerHandler handler;

    // Used by local endpoints to attempt to stay under a heap limit
    private float weakCacheLoadFactor = 0.8F; // 80% fill to initial capacity

    private float strongCacheLoadFactor = 0.8F; // 80% fill to initial capacity

    private int strongCacheMaxSize = 30000; // Enough to cover max cached strong refs across all BlockArchive objects to
    // start a block verification job in CompliantBackupRunner

    private float verifyBlocksLoadFactor = 0.8f;

    /**
     * sourceId and targetId are wrapped in a new BackupId in that order; the cache values keep
     * their field defaults until a setter changes them.
     */
    public ManifestConfiguration(String manifestPath, long sourceId, long targetId, boolean isSourceManifest,
        boolean softDelete, long blockArchiveDataFileSize) {
        this.manifestPath = manifestPath;
        this.backupId = new BackupId(sourceId, targetId);
        this.isSourceManifest = isSourceManifest;
        this.softDelete = softDelete;
        this.blockArchiveDataFileSize = blockArchiveDataFileSize;
    }

    public String getManifestPath() {
        return manifestPath;
    }

    public BackupId getBackupId() {
        return backupId;
    }

    /**
     * Reads the source guid from backupId, so it always matches the id pair in toString.
     */
    public long getSourceId() {
        return backupId.getSourceGuid();
    }

    public long getTargetId() {
        return backupId.getTargetGuid();
    }

    public boolean isSourceManifest() {
        return isSourceManifest;
    }

    public boolean isSoftDelete() {
        return softDelete;
    }

    /**
     * Only the path changes; the backup id and every other setting stay as they were.
     */
    public void updatePaths(String newManifestPath) {
        this.manifestPath = newManifestPath;
    }

    public boolean isUsingForBackup() {
        return usingForBackup;
    }

    public void setUsingForBackup(boolean usingForBackup) {
        this.usingForBackup = usingForBackup;
    }

    public long getBlockArchiveDataFileSize() {
        return blockArchiveDataFileSize;
    }

    /**
     * Returns null if setHandler was never called.
     */
    public ManifestManager.IManifestManagerHandler getHandler() {
        return handler;
    }

    public void setHandler(ManifestManager.IManifestManagerHandler handler) {
        this.handler = handler;
    }

    public float getWeakCacheLoadFactor() {
        return weakCacheLoadFactor;
    }

    public void setWeakCacheLoadFactor(float weakCacheLoadFactor) {
        this.weakCacheLoadFactor = weakCacheLoadFactor;
    }

    public float getStrongCacheLoadFactor() {
        return strongCacheLoadFactor;
    }

    public void setStrongCacheLoadFactor(float strongCacheLoadFactor) {
        this.strongCacheLoadFactor = strongCacheLoadFactor;
    }

    public int getStrongCacheMaxSize() {
        return strongCacheMaxSize;
    }

    public void setStrongCacheMaxSize(int strongCacheMaxSize) {
        this.strongCacheMaxSize = strongCacheMaxSize;
    }

    public float getVerifyBlocksLoadFactor() {
        return verifyBlocksLoadFactor;
    }

    public void setVerifyBlocksLoadFactor(float verifyBlocksLoadFactor) {
        this.verifyBlocksLoadFactor = verifyBlocksLoadFactor;
    }

    @Override
    public String toString() {
        // Lists every field except the handler.
        return "ManifestConfiguration[" + backupId + ", manifestPath = " + manifestPath + ", isSourceManifest = "
            + isSourceManifest + ", softDelete = " + softDelete + ", usingForBackup = " + usingForBackup
            + ", blockArchiveDataFileSize = " + blockArchiveDataFileSize + ", weakCacheLoadFactor = "
            + weakCacheLoadFactor + ", strongCacheLoadFactor = " + strongCacheLoadFactor + ", strongCacheMaxSize = "
            + strongCacheMaxSize + ", verifyBlocksLoadFactor = " + verifyBlocksLoadFactor + "]";
    }

}
