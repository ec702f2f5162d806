/*
 * Typed getters and setters over a source archive's properties file, built on
 * BackupArchiveProperties and its utils helper. Timestamps are kept per backup set under the key
 * "<name>_<backupSetId>" and read back as -1 when absent. Other values are global: the sync-cache
 * positions (BMF record number, FMF entry number, previous target block number and transaction
 * checksum), the remote manifest size and the maintenance verify-blocks flag. Setters return this
 * so calls can be chained before the base class stores the file.
 */
package com.renrilin.backup.manifest.source;

import com.renrilin.backup.manifest.BackupArchiveProperties;
import com.renrilin.crypto.MD5Value;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

import java.io.File;

public final class SourceArchiveProperties extends BackupArchiveProperties
{
    private static final long serialVersionUID = 3024170029057623487L;
    private static final Logger log = LoggerFactory.getLogger(SourceArchiveProperties.class);

    public SourceArchiveProperties(File propertiesFile) {
        super(propertiesFile);
    }
	
    /**
     * Both sync-cache positions are set to 0 before the base class clears its own state.
     */
    public void clear() {
        setFmfEntryNumber(0);
        setBmfRecordNumber(0);
        super.clear();
    }
    
    /**
     * The verify-blocks flag starts out false. Because setVerifyBlocks logs at info level, every
     * run of the defaults writes one log line.
     */
    @Override
    protected void initDefaults()
    {
        super.initDefaults();

        setVerifyBlocks(false);
    }

    /**
     * Returns -1 when this backup set has no stored value; the same -1 default applies to the
     * other per-set timestamp getters.
     */
    public final long getNextBackupTimestamp(long backupSetId)
    {
        return utils.getTimeFromDate(getNextBackupTimestampKey(backupSetId), -1);
    }

    public final SourceArchiveProperties setNextBackupTimestamp(long backupSetId, long value)
    {
        // The millisecond value is stored as a date through utils and turned back into a time by
        // getNextBackupTimestamp.
        utils.setDateFromTime(getNextBackupTimestampKey(backupSetId), value);
        return this;
    }

    private String getNextBackupTimestampKey(long backupSetId)
    {
        // Maps the id onto the key, so set 42 reads "nextBackupTimestamp_42".
        return getSetKey(Keys.nextBackupTimestamp, backupSetId);
    }

    public void clearAllNextBackupTimestamps()
    {
        // Each key begins with the shared name, so a prefix match removes the value for every
        // backup set at once.
        clearAllStartingWith(Keys.nextBackupTimestamp);
    }

    public final long getLastBackupTimestamp(long backupSetId)
    {
        return utils.getTimeFromDate(getLastBackupTimestampKey(backupSetId), -1);
    }

    public final SourceArchiveProperties setLastBackupTimestamp(long backupSetId, long value)
    {
        utils.setDateFromTime(getLastBackupTimestampKey(backupSetId), value);
        return this;
    }

    public final void clearLastBackupTimestamp(long backupSetId)
    {
        // Removes only this set's key; a later getLastBackupTimestamp for the set returns -1.
        remove(getLastBackupTimestampKey(backupSetId));
    }

    private String getLastBackupTimestampKey(long backupSetId)
    {
        return getSetKey("lastBackupTimestamp", backupSetId);
    }

    public void clearAllLastBackupTimestamps()
    {
        clearAllStartingWith("lastBackupTimestamp");
    }

    public final long getLastCompletedBackupTimestamp(long backupSetId)
    {
        return utils.getTimeFromDate(getLastCompletedBackupTimestampKey(backupSetId), -1);
    }

    public final SourceArchiveProperties setLastCompletedBackupTimestamp(long backupSetId, long value)
    {
        utils.setDateFromTime(getLastCompletedBackupTimestampKey(backupSetId), value);
        return this;
    }

    public final void clearLastCompletedBackupTimestamp(long backupSetId)
    {
        remove(getLastCompletedBackupTimestampKey(backupSetId));
    }

    private String getLastCompletedBackupTimestampKey(long backupSetId)
    {
        return getSetKey("lastCompletedBackupTimestamp", backupSetId);
    }

    public void clearAllLastCompletedBackupTimestamps()
    {
        clearAllStartingWith("lastCompletedBackupTimestamp");
    }

    public final long getResumeTimestamp(long backupSetId)
    {
        return utils.getTimeFromDate(getResumeTimestampKey(backupSetId), -1);
    }

    public final SourceArchiveProperties setResumeTimestamp(long backupSetId, long value)
    {
        utils.setDateFromTime(getResumeTimestampKey(backupSetId), value);
        return this;
    }

    private String getResumeTimestampKey(long backupSetId)
    {
        return getSetKey(Keys.resumeTimestamp, backupSetId);
    }

    /**
     * Joins the name and set id with an underscore, for example "resumeTimestamp" and 7 give
     * "resumeTimestamp_7".
     */
    private String getSetKey(String key, long backupSetId)
    {
        return key + "_" + backupSetId;
    }

    public void clearAllResumeTimestamps()
    {
        clearAllStartingWith(Keys.resumeTimestamp);
    }

    public final long getRemoteManifestSize()
    {
        // Returns 0 when no size has been stored.
        return utils.getOptionalLong(Keys.remoteManifestSize, 0);
    }

    public final SourceArchiveProperties setRemoteManifestSize(long value)
    {
        setProperty(Keys.remoteManifestSize, String.valueOf(value));
        return this;
    }

    public final long getBmfRecordNumber()
    {
        return utils.getOptionalLong(Keys.SyncCache.bmfRecordNumber, 0);
    }

    public final SourceArchiveProperties setBmfRecordNumber(long value)
    {
        log.debug("Setting bmfRecordNumber to {}, {}", value, getPath());
        setProperty(Keys.SyncCache.bmfRecordNumber, String.valueOf(value));
        return this;
    }

    public final int getFmfEntryNumber()
    {
        // Read as an int, unlike the BMF record number, which is a long; both return 0 when
        // absent.
        return utils.getOptionalInt(Keys.SyncCache.fmfEntryNumber, 0);
    }

    public final SourceArchiveProperties setFmfEntryNumber(int value)
    {
        log.debug("Setting fmfEntryNumber to {}, {}", value, getPath());
        setProperty(Keys.SyncCache.fmfEntryNumber, String.valueOf(value));
        return this;
    }

    public final long getPreviousSyncLastBlockNumber() {
        // Returns -1 when no previous sync has recorded a target block number.
        return utils.getOptionalLong(Keys.SyncCache.previousSyncTargetLastBlockNumber, -1);
    }

    public final SourceArchiveProperties setPreviousSyncLastBlockNumber(long blockNumber) {
        log.debug("Setting previous sync last block number to {}", blockNumber);
        setProperty(Keys.SyncCache.previousSyncTargetLastBlockNumber, String.valueOf(blockNumber));
        return this;
    }

    public final MD5Value getPreviousSyncTxChecksum() {
        // The checksum is written as hex by the setter and read back here as bytes; null is
        // returned when the key is absent.
        byte[] checksumBytes = utils.getOptionalByteArray(Keys.SyncCache.previousSyncTargetTxChecksum);
        return checksumBytes != null ? new MD5Value(checksumBytes) : null;
    }

    public final SourceArchiveProperties setPreviousSyncTxChecksum(MD5Value previousTxChecksum) {
        log.debug("Setting previousSyncTxChecksum to {}", previousTxChecksum);
        // previousTxChecksum must not be null, because asHex is called on it.
        setProperty(Keys.SyncCache.previousSyncTargetTxChecksum, previousTxChecksum.asHex());
        return this;
    }

    public final boolean isVerifyBlocks()
    {
        return utils.getOptionalBoolean(Keys.Maintenance.maintenanceVerifyBlocks, false);
    }

    public final SourceArchiveProperties setVerifyBlocks(boolean value)
    {
        log.info("Setting MAINT VERIFY BLOCKS to {}, {}", value, getPath());
        setProperty(Keys.Maintenance.maintenanceVerifyBlocks, String.valueOf(value));
        return this;
    }

    /**
     * Property names. The nested groups carry their prefix inside the string, so "syncCache." and
     * "maintenance." appear as plain text in the file.
     */
    private interface Keys
    {
        static final String nextBackupTimestamp = "nextBackupTimestamp"; // appends _<backup set id>
        static final String resumeTimestamp = "resumeTimestamp";
        static final String remoteManifestSize = "remoteManifestSize";

        interface SyncCache {
            static final String bmfRecordNumber = "syncCache.bmfRecordNumber";
            static final String fmfEntryNumber = "syncCache.fmfEntryNumber";
            static final String previousSyncTargetLastBlockNumber = "syncCache.previous.target.last.blocknum";
            static final String previousSyncTargetTxChecksum = "syncCache.previous.target.txChecksum";
        }

        
        interface Maintenance
        {
            static final String maintenanceVerifyBlocks = "maintenance.verifyBlocks";
        }
    }

}
