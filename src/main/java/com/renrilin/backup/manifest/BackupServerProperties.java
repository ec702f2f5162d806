/*
 * Typed getters and setters over one properties file for an archive held on behalf of another
 * computer. Each value is kept as a string under a key from Keys. Getters read through utils and
 * give a default when the key is absent. Setters store String.valueOf and return this, so calls
 * can be chained. Source identity and running compaction stats are saved and restored as groups of
 * keys, with the data key in Base64 and the compaction time through the date helpers.
 */
package com.renrilin.backup.manifest;

import com.renrilin.backup.identity.BackupSourceIdentityProperties;

import java.io.File;
import java.util.Base64;

/**
 * Manifest properties of an archive this computer stores for another computer (the destination side): the
 * capacity allotted to the source, the source's identity properties (with its data key), the scan and backup
 * totals the source last reported, the compaction in progress, and whether the next maintenance verifies restore.
 */
public final class BackupServerProperties extends BackupArchiveProperties {

    private static final long serialVersionUID = 1L;

    /**
     * Stored in the same file as the superclass keys, so names must not repeat any of theirs.
     */
    private interface Keys {

        String allottedCapacity = "allottedCapacity";
        String verifyRestore = "maintenance.verifyRestore";

        String numFilesScanned = "usage.numFilesScanned";
        String numBytesScanned = "usage.numBytesScanned";
        String numRemainingFiles = "usage.numRemainingFiles";
        String numRemainingBytes = "usage.numRemainingBytes";

        /**
         * This key group is written and read as a whole by setFromBackupSourceIdentityProperties
         * and getBackupSourceIdentityProperties.
         */
        interface Source {
            String email = "source.email";
            String orgName = "source.orgName";
            String orgId = "source.orgId";
            String parentOrgId = "source.parentOrgId";
            String userPassword = "source.userPassword";
            String guid = "source.guid";
            String dataKey = "source.dataKey";
            String privateDataPassword = "source.privateDataPassword";
        }

        /**
         * Written together by setRunningCompactStats, read by getRunningCompactStats and removed
         * by clearRunningCompactStats; a key added here must be added to all three methods.
         */
        interface RunningCompact {
            String lastCompactTimestamp = "running.compact.lastCompactTimestamp";
            String numBlocks = "running.compact.numBlocks";
            String numBlocksCompleted = "running.compact.numBlocksCompleted";
            String numBlocksToCompact = "running.compact.numBlocksToCompact";
            String numBlocksCompacted = "running.compact.numBlocksCompacted";
            String numBlocksFailedChecksum = "running.compact.numBlocksFailedChecksum";
            String bytesRemoved = "running.compact.bytesRemoved";
            String totalBytes = "running.compact.totalBytes";
        }
    }

    public BackupServerProperties(final File propertiesFile) {
        super(propertiesFile);
    }

    /*
     * CAPACITY
     */

    public final long getAllottedCapacity() {
        // An archive that was never given a capacity reads as 0.
        return utils.getOptionalLong(Keys.allottedCapacity, 0L);
    }

    public final BackupServerProperties setAllottedCapacity(final long value) {
        setProperty(Keys.allottedCapacity, String.valueOf(value));
        return this;
    }

    /*
     * MAINTENANCE
     */

    public final boolean isVerifyRestore() {
        // An absent key reads as false, so restore is verified only after it is set to true.
        return utils.getOptionalBoolean(Keys.verifyRestore, false);
    }

    public final BackupServerProperties setVerifyRestore(final boolean value) {
        setProperty(Keys.verifyRestore, String.valueOf(value));
        return this;
    }

    /*
     * USAGE REPORTED BY THE SOURCE
     */

    public final int getNumFilesScanned() {
        return utils.getOptionalInt(Keys.numFilesScanned, 0);
    }

    /**
     * Each usage setter replaces the stored total with the latest value; nothing is added up or
     * range-checked here.
     */
    public final BackupServerProperties setNumFilesScanned(final int value) {
        setProperty(Keys.numFilesScanned, String.valueOf(value));
        return this;
    }

    public final long getNumBytesScanned() {
        return utils.getOptionalLong(Keys.numBytesScanned, 0L);
    }

    public final BackupServerProperties setNumBytesScanned(final long value) {
        setProperty(Keys.numBytesScanned, String.valueOf(value));
        return this;
    }

    public final int getNumRemainingFiles() {
        return utils.getOptionalInt(Keys.numRemainingFiles, 0);
    }

    public final BackupServerProperties setNumRemainingFiles(final int value) {
        setProperty(Keys.numRemainingFiles, String.valueOf(value));
        return this;
    }

    public final long getNumRemainingBytes() {
        return utils.getOptionalLong(Keys.numRemainingBytes, 0L);
    }

    public final BackupServerProperties setNumRemainingBytes(final long value) {
        setProperty(Keys.numRemainingBytes, String.valueOf(value));
        return this;
    }

    /*
     * SOURCE IDENTITY
     */

    /**
     * @return the source's data key, or null when none is stored
     */
    public final byte[] getDataKey() {
        final String value = utils.getOptional(Keys.Source.dataKey);
        // A present but empty value counts as missing, so it reads back as null rather than a
        // zero-length array; text that is not valid Base64 makes decode throw
        // IllegalArgumentException.
        return value != null && value.length() > 0 ? Base64.getDecoder().decode(value) : null;
    }

    /**
     * @return the identity properties of the source as stored
     */
    public final BackupSourceIdentityProperties getBackupSourceIdentityProperties() {
        // Missing numbers become 0 and a missing privateDataPassword becomes false, so an archive
        // with no stored identity gives an object of nulls and zeros rather than null.
        return new BackupSourceIdentityProperties(utils.getOptional(Keys.Source.email),
                utils.getOptional(Keys.Source.orgName), utils.getOptionalInt(Keys.Source.orgId, 0),
                utils.getOptionalInt(Keys.Source.parentOrgId, 0), utils.getOptional(Keys.Source.userPassword),
                utils.getOptionalLong(Keys.Source.guid, 0L), getDataKey(),
                utils.getOptionalBoolean(Keys.Source.privateDataPassword, false));
    }

    /**
     * Keeps the source's identity properties; a null value removes its key.
     */
    public final BackupServerProperties setFromBackupSourceIdentityProperties(final BackupSourceIdentityProperties p) {
        // String fields go through setOrRemove, so a null clears an older value instead of storing
        // the text "null".
        setOrRemove(Keys.Source.email, p.getEmail());
        setOrRemove(Keys.Source.orgName, p.getOrgName());
        // Org ids and guid are always written, even when 0, so this method can overwrite them but
        // never remove them.
        setProperty(Keys.Source.orgId, String.valueOf(p.getOrgId()));
        setProperty(Keys.Source.parentOrgId, String.valueOf(p.getParentOrgId()));
        setOrRemove(Keys.Source.userPassword, p.getUserPassword());
        setProperty(Keys.Source.guid, String.valueOf(p.getGuid()));
        // The data key is encoded to Base64 here and decoded again in getDataKey; a null key
        // removes any earlier one.
        setOrRemove(Keys.Source.dataKey, p.getDataKey() != null ? Base64.getEncoder().encodeToString(p.getDataKey()) : null);
        setProperty(Keys.Source.privateDataPassword, String.valueOf(p.isPrivateDataPassword()));
        return this;
    }

    private void setOrRemove(final String key, final String value) {
        if (value != null) {
            setProperty(key, value);
        } else {
            remove(key);
        }
    }

    /*
     * COMPACTION IN PROGRESS
     */

    /**
     * @return the stats of the compaction in progress; all zero when none is
     */
    public final CompactStats getRunningCompactStats() {
        // Each field falls back to 0 on its own, so a partly written set of keys still builds
        // stats, with zeros for the missing ones.
        return new CompactStats(utils.getTimeFromDate(Keys.RunningCompact.lastCompactTimestamp, 0L),
                utils.getOptionalLong(Keys.RunningCompact.numBlocks, 0L),
                utils.getOptionalLong(Keys.RunningCompact.numBlocksCompleted, 0L),
                utils.getOptionalLong(Keys.RunningCompact.numBlocksToCompact, 0L),
                utils.getOptionalLong(Keys.RunningCompact.numBlocksCompacted, 0L),
                utils.getOptionalLong(Keys.RunningCompact.numBlocksFailedChecksum, 0L),
                utils.getOptionalLong(Keys.RunningCompact.bytesRemoved, 0L),
                utils.getOptionalLong(Keys.RunningCompact.totalBytes, 0L));
    }

    public final BackupServerProperties setRunningCompactStats(final CompactStats compactStats) {
        // Unlike the counts, the timestamp is stored through the date helper and read back with
        // getTimeFromDate.
        utils.setDateFromTime(Keys.RunningCompact.lastCompactTimestamp, compactStats.getLastCompactTimestamp());
        setProperty(Keys.RunningCompact.numBlocks, String.valueOf(compactStats.getNumBlocks()));
        setProperty(Keys.RunningCompact.numBlocksCompleted, String.valueOf(compactStats.getNumBlocksCompleted()));
        setProperty(Keys.RunningCompact.numBlocksToCompact, String.valueOf(compactStats.getNumBlocksToCompact()));
        setProperty(Keys.RunningCompact.numBlocksCompacted, String.valueOf(compactStats.getNumBlocksCompacted()));
        setProperty(Keys.RunningCompact.numBlocksFailedChecksum,
                String.valueOf(compactStats.getNumBlocksFailedChecksum()));
        setProperty(Keys.RunningCompact.bytesRemoved, String.valueOf(compactStats.getBytesRemoved()));
        setProperty(Keys.RunningCompact.totalBytes, String.valueOf(compactStats.getTotalBytes()));
        return this;
    }

    /**
     * Forgets the compaction in progress, so the next one starts fresh.
     */
    public final BackupServerProperties clearRunningCompactStats() {
        // Removes every key that setRunningCompactStats writes, so a later getRunningCompactStats
        // returns all zeros.
        remove(Keys.RunningCompact.lastCompactTimestamp);
        remove(Keys.RunningCompact.numBlocks);
        remove(Keys.RunningCompact.numBlocksCompleted);
        remove(Keys.RunningCompact.numBlocksToCompact);
        remove(Keys.RunningCompact.numBlocksCompacted);
        remove(Keys.RunningCompact.numBlocksFailedChecksum);
        remove(Keys.RunningCompact.bytesRemoved);
        remove(Keys.RunningCompact.totalBytes);
        return this;
    }
}
