/*
 * Keeps a backup archive's manifest state as string key/value pairs in a properties file through
 * PropertiesDataFile, with typed getters and setters for generic, report-compact and maintenance
 * keys. Getters fall back to defaults when a key is missing: -1 for most timestamps, 0 for
 * counters, OFF for the reduce state and the current version for the manifest version. The
 * manifest version is range-checked on both read and write, and isMigrationNeeded compares it with
 * MANIFEST_VERSION. reset runs initDefaults and then clear, which ends with store(). store records
 * when it ran, so storePeriodically writes at most once a minute. Subclasses extend clear and
 * initDefaults to add their own keys.
 */
package com.renrilin.backup.manifest;

import com.renrilin.exception.DebugException;
import com.renrilin.exception.DebugRuntimeException;
import com.renrilin.io.PropertiesDataFile;
import com.renrilin.io.WriteLogger;
import com.renrilin.utils.LangUtils;

import java.io.File;
import java.io.IOException;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Manifest properties for a backup archive.
 */
public abstract class BackupArchiveProperties extends PropertiesDataFile implements IBackupArchiveProperties {

    private static final long serialVersionUID = 6623377768622758968L;

    private static final Logger log = Logger.getLogger(BackupArchiveProperties.class.getName());

    /**
     * These strings are the names written to the file; renaming a constant leaves older files'
     * values under the old name, so the getter returns its default.
     */
    private interface Keys {

        // Generic keys
        public static final String manifestVersion = "manifestVersion";
        public static final String lastBackupTimestamp = "lastBackupTimestamp";

        public static final String backupPathsLastModified = "backupPathsLastModified";
        public static final String lastCompletedCheckTimestamp = "lastCompletedCheckTimestamp";
        public static final String fmfRepairNeeded = "fmfRepairNeeded";

        // Report-related compact keys
        public static interface ReportCompact {

            /**
             * The report keys share the "report.compact." prefix, so getMaintenanceProps never
             * copies them.
             */
            public static final String lastCompactTimestamp = "report.compact.lastCompactTimestamp";
            public static final String numBlocks = "report.compact.numBlocks";
            public static final String numBlocksToCompact = "report.compact.numBlocksToCompact";
            public static final String numBlocksCompacted = "report.compact.numBlocksCompacted";
            public static final String numBlocksFailedChecksum = "report.compact.numBlocksFailedChecksum";
            public static final String bytesRemoved = "report.compact.bytesRemoved";
            public static final String totalBytes = "report.compact.totalBytes";
        }

        // Maintenance-related properties
        public static interface Maintenance {

            /**
             * Every maintenance key starts with "maintenance.", which getMaintenanceProps uses to
             * select them; a new maintenance key without that prefix would not be copied.
             */
            public static final String lastMaintenanceTimestamp = "maintenance.lastMaintenanceTimestamp";
            public static final String startEntryNum = "maintenance.startEntryNum";
            public static final String reduceState = "maintenance.reduceState";
            public static final String keepBlockState = "maintenance.keepBlockState";
            public static final String verifySourceLength = "maintenance.verifySourceLength";
            public static final String numBadFiles = "maintenance.numBadFiles";
            public static final String userRequested = "maintenance.userRequested";
            public static final String corruptionEmailSent = "maintenance.corruptionEmailSent";
            public static final String numBlocksFailedVerify = "maintenance.numBlocksFailedVerify";
            public static final String runDuration = "maintenance.runDuration";
            public static final String lastVerifyBlocksTimestamp = "maintenance.lastVerifyBlocksTimestamp";

            public static final String numNotSelected = "maintenance.numNotSelected";
            public static final String numDeleted = "maintenance.numDeleted";
            public static final String numWithVersionsRemoved = "maintenance.numWithVersionsRemoved";
        }
    }

    /**
     * Stored by name() and read back with valueOf, so renaming a constant makes values already
     * stored under the old name read as OFF.
     */
    public enum ReduceState {
        OFF,
        QUEUED,
        STEP_1_PRUNE_FILES,
        STEP_2_PRUNE_BLOCKS,
        STEP_3_COMPACT_FILES,
        STEP_4_COMPACT_BLOCKS,
        STEP_5_VERIFY_FILES;
    }

    public interface ArchiveVersion {
        public static final int ZERO  = 0;
        public static final int ONE   = 1;
        public static final int TWO   = 2;
        public static final int THREE = 3;
        public static final int FOUR  = 4;
        public static final int FIVE  = 5;
        public static final int SIX   = 6;
        public static final int SEVEN = 7;
    }

    /** Current manifest version; any other version needs migration. */
    public static final int MANIFEST_VERSION = ArchiveVersion.SEVEN;
    /**
     * Versions below FOUR fail validateManifestVersion; getManifestVersionLegacy is the only
     * getter here that returns them.
     */
    public static final int MINIMUM_MANIFEST_VERSION = ArchiveVersion.FOUR;

    /** How often storePeriodically() writes at most. */
    private static final long STORE_PERIOD_MILLIS = 60 * 1000L;

    /**
     * Zero after construction and after deserialization, so the first storePeriodically call
     * always writes.
     */
    private transient long lastStoreMillis;

    public BackupArchiveProperties(final File propertiesFile) {
        super(propertiesFile, false);
        if (log.isLoggable(Level.INFO)) log.info("BackupArchiveProperties CONSTRUCTED. " + this);
    }

    /**
     * Resets backup, check and maintenance progress and the file counters. Keys such as
     * manifestVersion, backupPathsLastModified, keepBlockState, userRequested, fmfRepairNeeded and
     * the report keys keep their values.
     */
    public void clear() {
        setLastBackupTimestamp(-1L);
        setLastCompletedCheckTimestamp(-1L);
        setLastMaintenanceTimestamp(System.currentTimeMillis());
        setStartEntryNum(0);
        setReduceState(ReduceState.OFF);
        setVerifySourceLength(false);
        setNumNotSelected(0);
        setNumDeleted(0);
        setNumWithVersionsRemoved(0);
        setNumBadFiles(0);
        // One store at the end persists all the resets above together.
        store();
    }
    
    public BackupArchiveProperties reset() {
        if (log.isLoggable(Level.INFO)) log.info("BEFORE: Resetting " + BackupArchiveProperties.class.getSimpleName() + ": " + this);
        // initDefaults runs first, so the version and backupPathsLastModified are set before clear
        // stores; overrides in subclasses run on both calls.
        initDefaults();
        clear();
        if (log.isLoggable(Level.INFO)) log.info("AFTER: Resetting " + BackupArchiveProperties.class.getSimpleName() + ": " + this);
        return this;
    }

    protected void initDefaults() {
        setManifestVersion(MANIFEST_VERSION);
        setBackupPathsLastModified(-1L);
        // clear sets the maintenance timestamp again right after, so during reset it ends up as
        // the later of the two times.
        setLastMaintenanceTimestamp(System.currentTimeMillis());
    }

    /**
     * The default manifest version is set to the current MANIFEST_VERSION. This implies that a default does not require migration.
     */
    public final int getManifestVersion() {
        // A missing key yields MANIFEST_VERSION; a stored value outside 4..7, for example 3,
        // throws DebugRuntimeException instead of being returned.
        int _val = utils.getOptionalInt(Keys.manifestVersion, MANIFEST_VERSION);
        validateManifestVersion(_val);
        return _val;
    }

    /**
     * The stored manifest version without the range check (older archives may hold 0..6); the same default.
     */
    public final int getManifestVersionLegacy() {
        // No range check, so a stored 2 comes back as 2 here, while getManifestVersion would
        // throw.
        return utils.getOptionalInt(Keys.manifestVersion, MANIFEST_VERSION);
    }

    public final BackupArchiveProperties setManifestVersion(final int value) {
        // The check comes before setProperty, so an out-of-range version is never written through
        // this setter.
        validateManifestVersion(value);
        setProperty(Keys.manifestVersion, String.valueOf(value));
        return this;
    }

    private void validateManifestVersion(final int manifestVersion) {
        // The accepted range is MINIMUM_MANIFEST_VERSION to MANIFEST_VERSION inclusive, that is 4
        // to 7.
        if (manifestVersion < MINIMUM_MANIFEST_VERSION || manifestVersion > MANIFEST_VERSION)
            throw new DebugRuntimeException("INVALID MANIFEST VERSION! manifestVersion=" + manifestVersion + ", " + this);
    }

    public boolean isMigrationNeeded() {
        // A stored 5 gives true and a missing key gives false (default 7); a stored 3 throws from
        // getManifestVersion instead of answering.
        return getManifestVersion() != MANIFEST_VERSION;
    }

    /* 
     * BACKUP RELATED 
     */

    /**
     * lastBackupTimestamp
     */
    public final long getLastBackupTimestamp() {
        // Written through setDateFromTime and read back as milliseconds; -1 means never set, and
        // clear writes -1 explicitly.
        return utils.getTimeFromDate(Keys.lastBackupTimestamp, -1L);
    }

    public final BackupArchiveProperties setLastBackupTimestamp(final long value) {
        utils.setDateFromTime(Keys.lastBackupTimestamp, value);
        return this;
    }

    /**
     * backupPathsLastModified
     */
    public final long getBackupPathsLastModified() {
        return utils.getTimeFromDate(Keys.backupPathsLastModified, -1L);
    }

    public final BackupArchiveProperties setBackupPathsLastModified(final long value) {
        utils.setDateFromTime(Keys.backupPathsLastModified, value);
        return this;
    }

    /* 
     * CHECK BACKUP RELATED
     */

    /**
     * lastCompletedCheckTimestamp
     */
    public final long getLastCompletedCheckTimestamp() {
        return utils.getTimeFromDate(Keys.lastCompletedCheckTimestamp, -1L);
    }

    public final BackupArchiveProperties setLastCompletedCheckTimestamp(final long value) {
        utils.setDateFromTime(Keys.lastCompletedCheckTimestamp, value);
        return this;
    }

    /** The same stored value under the name the archive's newer callers use. */
    public final long getLastCompletedBackupTimestamp() {
        // Reads and writes the same key as lastCompletedCheckTimestamp, so changing either name's
        // value changes the other.
        return getLastCompletedCheckTimestamp();
    }

    public final BackupArchiveProperties setLastCompletedBackupTimestamp(final long value) {
        return setLastCompletedCheckTimestamp(value);
    }

    public final void initLastMaintenanceTimestamp() {
        // Writes only when the key is missing, so an existing timestamp is kept, unlike
        // setLastMaintenanceTimestamp.
        if (!containsKey(Keys.Maintenance.lastMaintenanceTimestamp))
            setLastMaintenanceTimestamp(System.currentTimeMillis());
    }

    /**
     * lastMaintenanceTimestamp
     */
    public final long getLastMaintenanceTimestamp() {
        // With no stored value the current time is returned, so repeated calls return different
        // values until a timestamp is stored.
        return utils.getTimeFromDate(Keys.Maintenance.lastMaintenanceTimestamp, System.currentTimeMillis());
    }

    public final BackupArchiveProperties setLastMaintenanceTimestamp(final long value) {
        if (log.isLoggable(Level.INFO)) log.info("Setting LAST MAINT TS to " + value + ", " + getPath());
        utils.setDateFromTime(Keys.Maintenance.lastMaintenanceTimestamp, value);
        return this;
    }

    /**
     * startEntryNum
     */
    public final int getStartEntryNum() {
        return utils.getOptionalInt(Keys.Maintenance.startEntryNum, 0);
    }

    public final BackupArchiveProperties setStartEntryNum(final int value) {
        setProperty(Keys.Maintenance.startEntryNum, String.valueOf(value));
        return this;
    }

    /**
     * reduceState
     */
    public final boolean isReducing() {
        // Every state other than OFF counts as reducing, including QUEUED.
        return getReduceState() != ReduceState.OFF;
    }

    public final ReduceState getReduceState() {
        final String value = getProperty(Keys.Maintenance.reduceState);
        // A missing, empty or literal "null" value skips parsing and reads as OFF.
        if (LangUtils.hasValue(value) && !"null".equals(value)) {
            try {
                return ReduceState.valueOf(value);
            } catch (final Exception e) {
                final DebugException d = new DebugException("Exception getting reduce state! " + e + "; " + this, e);
                log.log(Level.WARNING, d.getMessage(), d);
            }
        }
        return ReduceState.OFF;
    }

    public final BackupArchiveProperties setReduceState(final ReduceState state) {
        // A null state removes the key, which getReduceState then reads as OFF.
        if (state != null) {
            if (log.isLoggable(Level.INFO)) log.info("Setting REDUCE state to " + state + ", " + getPath());
            setProperty(Keys.Maintenance.reduceState, state.name());
        } else remove(Keys.Maintenance.reduceState);
        return this;
    }

    /**
     * keepBlockState
     */
    public final byte getKeepBlockState() {
        final int value = utils.getOptionalInt(Keys.Maintenance.keepBlockState, 0);
        // The int is narrowed to a byte and then limited to 0..2; for example a stored 3 or -1
        // logs a warning and returns 0.
        byte keepBlockState = (byte) value;
        if (keepBlockState < 0 || keepBlockState > 2) {
            log.warning("Invalid keep block state! value=" + value + ", state=" + keepBlockState);
            keepBlockState = 0;
        }
        return keepBlockState;
    }

    public final BackupArchiveProperties setKeepBlockState(final byte value) {
        if (log.isLoggable(Level.INFO)) log.info("Setting KEEP BLOCK STATE to " + value + ", " + getPath());
        // No range check here; out-of-range values are caught only when read back by
        // getKeepBlockState.
        setProperty(Keys.Maintenance.keepBlockState, String.valueOf(value));
        return this;
    }

    /**
     * verifySourceLength
     */
    public final boolean isVerifySourceLength() {
        return utils.getOptionalBoolean(Keys.Maintenance.verifySourceLength, false);
    }

    public final BackupArchiveProperties setVerifySourceLength(final boolean value) {
        setProperty(Keys.Maintenance.verifySourceLength, String.valueOf(value));
        return this;
    }

    /**
     * numBadFiles
     */
    public final int getNumBadFiles() {
        return utils.getOptionalInt(Keys.Maintenance.numBadFiles, 0);
    }

    public final BackupArchiveProperties setNumBadFiles(final int value) {
        setProperty(Keys.Maintenance.numBadFiles, String.valueOf(value));
        return this;
    }

    /**
     * numNotSelected
     */
    public final int getNumNotSelected() {
        return utils.getOptionalInt(Keys.Maintenance.numNotSelected, 0);
    }

    public final BackupArchiveProperties setNumNotSelected(final int value) {
        setProperty(Keys.Maintenance.numNotSelected, String.valueOf(value));
        return this;
    }

    /**
     * numDeleted
     */
    public final int getNumDeleted() {
        return utils.getOptionalInt(Keys.Maintenance.numDeleted, 0);
    }

    public final BackupArchiveProperties setNumDeleted(final int value) {
        setProperty(Keys.Maintenance.numDeleted, String.valueOf(value));
        return this;
    }

    /**
     * numWithVersionsRemoved
     */
    public final int getNumWithVersionsRemoved() {
        return utils.getOptionalInt(Keys.Maintenance.numWithVersionsRemoved, 0);
    }

    public final BackupArchiveProperties setNumWithVersionsRemoved(final int value) {
        setProperty(Keys.Maintenance.numWithVersionsRemoved, String.valueOf(value));
        return this;
    }

    /**
     * userRequested
     */
    public final boolean isUserRequested() {
        return utils.getOptionalBoolean(Keys.Maintenance.userRequested, false);
    }

    public final BackupArchiveProperties setUserRequested(final boolean val) {
        setProperty(Keys.Maintenance.userRequested, String.valueOf(val));
        return this;
    }

    /**
     * numBlocksFailedVerify: blocks the last maintenance run found bad
     */
    public final long getNumBlocksFailedVerify() {
        // Kept as a long, unlike the int file counters above.
        return utils.getOptionalLong(Keys.Maintenance.numBlocksFailedVerify, 0L);
    }

    public final BackupArchiveProperties setNumBlocksFailedVerify(final long value) {
        setProperty(Keys.Maintenance.numBlocksFailedVerify, String.valueOf(value));
        return this;
    }

    /**
     * runDuration: the time (ms) maintenance has run so far, summed over resumed runs
     */
    public final long getRunDuration() {
        return utils.getOptionalLong(Keys.Maintenance.runDuration, 0L);
    }

    public final BackupArchiveProperties setRunDuration(final long value) {
        setProperty(Keys.Maintenance.runDuration, String.valueOf(value));
        return this;
    }

    /**
     * lastVerifyBlocksTimestamp: -1 when the blocks were never verified
     */
    public final long getLastVerifyBlocksTimestamp() {
        return utils.getTimeFromDate(Keys.Maintenance.lastVerifyBlocksTimestamp, -1L);
    }

    public final BackupArchiveProperties setLastVerifyBlocksTimestamp(final long value) {
        utils.setDateFromTime(Keys.Maintenance.lastVerifyBlocksTimestamp, value);
        return this;
    }

    /**
     * @return a copy of the maintenance properties (the keys starting with "maintenance."), for the run's stats
     */
    public final Properties getMaintenanceProps() {
        // Builds a new Properties holding the string values, so later changes to it do not touch
        // this object.
        final Properties maintenance = new Properties();
        for (final String key : stringPropertyNames()) {
            // Only the "maintenance." prefix is matched; generic and report keys are left out.
            if (key.startsWith("maintenance.")) {
                maintenance.setProperty(key, getProperty(key));
            }
        }
        return maintenance;
    }

    /** Whether the file manifest must be repaired (and reindexed) before it is used. */
    public final boolean isFmfRepairNeeded() {
        return utils.getOptionalBoolean(Keys.fmfRepairNeeded, false);
    }

    public final BackupArchiveProperties setFmfRepairNeeded(final boolean value) {
        setProperty(Keys.fmfRepairNeeded, String.valueOf(value));
        return this;
    }

    /**
     * corruptionEmailSent
     */
    public final boolean isCorruptionEmailSent() {
        return utils.getOptionalBoolean(Keys.Maintenance.corruptionEmailSent, false);
    }

    public final BackupArchiveProperties setCorruptionEmailSent(final boolean val) {
        setProperty(Keys.Maintenance.corruptionEmailSent, String.valueOf(val));
        return this;
    }

    /* 
     * REPORT RELATED 
     */

    public final BackupArchiveProperties setReportCompactStats(final CompactStats compactStats) {
        // compactStats must not be null, as its getters are called at once.
        utils.setDateFromTime(Keys.ReportCompact.lastCompactTimestamp, compactStats.getLastCompactTimestamp());
        setProperty(Keys.ReportCompact.numBlocks, String.valueOf(compactStats.getNumBlocks()));
        setProperty(Keys.ReportCompact.numBlocksToCompact, String.valueOf(compactStats.getNumBlocksToCompact()));
        setProperty(Keys.ReportCompact.numBlocksCompacted, String.valueOf(compactStats.getNumBlocksCompacted()));
        setProperty(Keys.ReportCompact.numBlocksFailedChecksum, String.valueOf(compactStats.getNumBlocksFailedChecksum()));
        setProperty(Keys.ReportCompact.bytesRemoved, String.valueOf(compactStats.getBytesRemoved()));
        setProperty(Keys.ReportCompact.totalBytes, String.valueOf(compactStats.getTotalBytes()));
        return this;
    }

    public final CompactStats getReportCompactStats() {
        // Missing report values read as 0, including the timestamp, unlike the -1 used for the
        // other timestamps.
        final long lastCompactTs = utils.getTimeFromDate(Keys.ReportCompact.lastCompactTimestamp, 0L);
        final long numBlocks = utils.getOptionalLong(Keys.ReportCompact.numBlocks, 0L);
        final long numBlocksToCompact = utils.getOptionalLong(Keys.ReportCompact.numBlocksToCompact, 0L);
        final long numBlocksCompacted = utils.getOptionalLong(Keys.ReportCompact.numBlocksCompacted, 0L);
        final long numBlocksFailedChecksum = utils.getOptionalLong(Keys.ReportCompact.numBlocksFailedChecksum, 0L);
        final long bytesRemoved = utils.getOptionalLong(Keys.ReportCompact.bytesRemoved, 0L);
        final long totalBytes = utils.getOptionalLong(Keys.ReportCompact.totalBytes, 0L);

        return new CompactStats(lastCompactTs, numBlocks, numBlocks, numBlocksToCompact, numBlocksCompacted,
            numBlocksFailedChecksum, bytesRemoved, totalBytes);
    }

    /* 
     * Other methods
     */

    protected final Object setNotNullProperty(final String key, final String value) {
        // A null value is logged with a stack trace and skipped, so any existing value for the key
        // stays and null is returned.
        if (value == null) {
            final DebugException d = new DebugException("Null ArchiveProperties value for key=" + key + ", " + this);
            log.log(Level.WARNING, d.getMessage(), d);
            return null;
        }
        return super.setProperty(key, value);
    }

    /**
     * Stores when the last store is more than a minute ago, so frequent usage updates do not write each time.
     */
    public void storePeriodically() throws IOException {
        // With lastStoreMillis 1000, a call at 60999 (59999 ms later) skips the write and a call
        // at 61000 writes.
        if (System.currentTimeMillis() - lastStoreMillis >= STORE_PERIOD_MILLIS) {
            store();
        }
    }

    @Override
    public void store() {
        // The time is recorded only after super.store() returns; if that throws, the next
        // storePeriodically call tries again.
        super.store();
        lastStoreMillis = System.currentTimeMillis();
        // The extra write log is produced only when FINER logging is on.
        if (log.isLoggable(Level.FINER)) WriteLogger.log("BackupArchiveProperties: " + getPath());
    }
}
