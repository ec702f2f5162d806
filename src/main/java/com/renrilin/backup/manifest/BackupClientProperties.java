/*
 * Adds client-side keys to the archive properties: the next backup time, the remote manifest size
 * and two sync-cache positions. It overrides clear and initDefaults, so reset writes -1 for the
 * next backup time through both of them. The value set in clear is persisted by the store() that
 * ends the parent's clear. The remote size and the sync-cache positions are reset by neither
 * method and keep their stored values.
 */
package com.renrilin.backup.manifest;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Manifest cache properties for a client.
 */
public final class BackupClientProperties extends BackupArchiveProperties {

    private static final long serialVersionUID = 3024170029057623487L;

    private static final Logger log = Logger.getLogger(BackupClientProperties.class.getName());

    /**
     * This private Keys hides the parent's, but both write to the same file, so none of these
     * strings may repeat a parent key.
     */
    private interface Keys {

        // Client-related keys
        public static final String nextBackupTimestamp = "nextBackupTimestamp";
        public static final String remoteManifestSize = "remoteManifestSize";

        public static interface SyncCache {

            // Sync cache-related properties
            public static final String bmfRecordNumber = "syncCache.bmfRecordNumber";
            public static final String fmfEntryNumber = "syncCache.fmfEntryNumber";

        }
    }

    public BackupClientProperties(final File propertiesFile) {
        super(propertiesFile);
    }

    @Override
    public void clear() {
        // Set before super.clear so that the store() at the end of the parent's clear writes it
        // too.
        setNextBackupTimestamp(-1L);
        super.clear();
    }

    @Override
    protected void initDefaults() {
        super.initDefaults();
        // reset calls initDefaults and then clear, so the value is written as -1 twice; the second
        // write gives the same result.
        setNextBackupTimestamp(-1L);
    }

    /* 
     * BACKUP RELATED 
     */

    /**
     * nextBackupTimestamp
     */

    public final long getNextBackupTimestamp() {
        // Returns -1 when no next backup time has been stored.
        return utils.getTimeFromDate(Keys.nextBackupTimestamp, -1L);
    }

    public final BackupClientProperties setNextBackupTimestamp(final long value) {
        utils.setDateFromTime(Keys.nextBackupTimestamp, value);
        return this;
    }

    /**
     * remoteManifestSize
     */
    public final long getRemoteManifestSize() {
        // Returns 0 when no remote manifest size has been stored.
        return utils.getOptionalLong(Keys.remoteManifestSize, 0L);
    }

    public final BackupClientProperties setRemoteManifestSize(final long val) {
        setProperty(Keys.remoteManifestSize, String.valueOf(val));
        return this;
    }

    /**
     * bmfRecordNumber (Sync Cache)
     */
    public final long getBmfRecordNumber() {
        // Stored as a long, while the entry number below is an int; both default to 0.
        return utils.getOptionalLong(Keys.SyncCache.bmfRecordNumber, 0L);
    }

    public final BackupClientProperties setBmfRecordNumber(final long recordNumber) {
        if (log.isLoggable(Level.INFO)) log.info("Setting bmfRecordNumber to " + recordNumber + ", " + getPath());
        // Each change is logged at INFO with the file path before the value is set.
        setProperty(Keys.SyncCache.bmfRecordNumber, String.valueOf(recordNumber));
        return this;
    }

    /**
     * fmfEntryNumber (Sync Cache)
     */
    public final int getFmfEntryNumber() {
        return utils.getOptionalInt(Keys.SyncCache.fmfEntryNumber, 0);
    }

    public final BackupClientProperties setFmfEntryNumber(final int entryNumber) {
        if (log.isLoggable(Level.INFO)) log.info("Setting fmfEntryNumber to " + entryNumber + ", " + getPath());
        // Logged like the record number, with the file path, before the value is set.
        setProperty(Keys.SyncCache.fmfEntryNumber, String.valueOf(entryNumber));
        return this;
    }
}
