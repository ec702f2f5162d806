/*
 * Reads and writes one archive's target-side manifest properties through typed getters and setters
 * over string keys, all kept in one properties file shared with BackupArchiveProperties. Numbers
 * and booleans are stored as their String.valueOf text, checksums and the data key as Base64, the
 * key type as its enum name, and encrypted keys through toProperty and SecureDataKey.fromProperty.
 * Every setter returns this for chaining except setLastSourceTxLogChecksumValidated. Only
 * setPersistentArchiveLockDuration calls store() itself, so callers must store after the other
 * setters. A setter given null removes its key, and the getter then sees the key as absent.
 */
package com.renrilin.backup.manifest.target;

import com.renrilin.archive.key.IEncryptedArchiveKey;
import com.renrilin.backup.SecureDataKey;
import com.renrilin.backup.SecurityKeyType;
import com.renrilin.backup.identity.BackupSourceIdentityProperties;
import com.renrilin.backup.manifest.BackupArchiveProperties;
import com.renrilin.backup.manifest.CompactStats;
import com.renrilin.crypto.MD5Value;
import com.renrilin.hash.IDigestValue;

import java.io.File;
import java.io.IOException;
import java.util.Base64;

/**
 * Manifest properties (cp.properties) of an archive this computer holds for another (the target side): the
 * source's account and identity, its key type and key checksum, the capacity allotted, the usage the source last
 * reported, the compaction in progress and the target's maintenance flags. Written from its callers.
 * The secure data keys (the data key encrypted with the owner's private password) are stored in their text form
 * and read back as SecureDataKey.
 */
public class TargetArchiveProperties extends BackupArchiveProperties implements ITargetArchiveProperties {

    private static final long serialVersionUID = 1L;

    /**
     * Stored in the same file as the superclass keys, so names must not repeat any of theirs.
     */
    private interface Keys {
        /**
         * These are the names written to the file, so renaming one leaves any value already stored
         * under the old name unread.
         */
        String backupPathsLastModifiedSum = "backupPathsLastModifiedSum";
        String syncBackupPathsMessageReceivedTimestamp = "syncBackupPathsMessageReceivedTimestamp";
        String persistentArchiveLockDuration = "persistentArchiveLockDuration";
        String allottedCapacity = "allottedCapacity";
        String username = "username";
        String email = "email";
        String orgName = "orgName";
        String orgId = "orgId";
        String parentOrgId = "parentOrgId";
        String userPassword = "userPassword";
        String guid = "guid";
        String targetGuid = "targetGuid";
        String securityKeyType = "securityKeyType";
        String dataKeyChecksum = "dataKeyChecksum";
        String dataKey = "dataKey";
        String secureDataKey = "secureDataKey";
        String secureDataKeyQA = "secureDataKeyQA";
        String privateDataPassword = "privateDataPassword";
        String replaceManifest = "replaceManifest";
        String foundDups = "foundDups";
        String maintenanceRequired = "maintenance.required";
        String verifyRestore = "maintenance.verifyRestore";
        String numFilesScanned = "usage.numFilesScanned";
        String numBytesScanned = "usage.numBytesScanned";
        String numRemainingFiles = "usage.numRemainingFiles";
        String numRemainingBytes = "usage.numRemainingBytes";
        String lastSourceTxLogChecksumValidated = "lastSourceTxLogChecksumValidated";

        /**
         * Every key here starts with running.compact., which clearRunningCompactStats removes in
         * one call; a new compaction key without that prefix would survive a clear.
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

    public TargetArchiveProperties(final File propertiesFile) {
        super(propertiesFile);
    }

    /**
     * Turns null into removal of the key, so a null value leaves no entry in the file at all;
     * every setter that takes text, a key or a checksum goes through here.
     */
    private void setOrRemove(final String key, final String value) {
        if (value != null) {
            setProperty(key, value);
        } else {
            remove(key);
        }
    }

    public long getBackupPathsLastModifiedSum() {
        // -1 is the default for an absent key, so an absent sum cannot be told apart from a stored
        // -1.
        return utils.getOptionalLong(Keys.backupPathsLastModifiedSum, -1L);
    }

    public TargetArchiveProperties setBackupPathsLastModifiedSum(long sum) {
        setProperty(Keys.backupPathsLastModifiedSum, String.valueOf(sum));
        return this;
    }

    public long getSyncBackupPathsMessageReceivedTimestamp() {
        // Written by setDateFromTime and read by getTimeFromDate, never through setProperty, so
        // both sides use the same stored form; the default is -1 when absent.
        return utils.getTimeFromDate(Keys.syncBackupPathsMessageReceivedTimestamp, -1L);
    }

    public TargetArchiveProperties setSyncBackupPathsMessageReceivedTimestamp(long timestamp) {
        utils.setDateFromTime(Keys.syncBackupPathsMessageReceivedTimestamp, timestamp);
        return this;
    }

    public long getPersistentArchiveLockDurationInMillis() {
        // Defaults to 0 when no duration has been stored.
        return utils.getOptionalLong(Keys.persistentArchiveLockDuration, 0L);
    }

    /** Stores at once: the lock must outlast a restart. */
    public TargetArchiveProperties setPersistentArchiveLockDuration(long durationMillis) throws IOException {
        setProperty(Keys.persistentArchiveLockDuration, String.valueOf(durationMillis));
        // The property is already set in memory before store() runs, so if store() throws
        // IOException the new value stays in memory but not on disk.
        store();
        return this;
    }

    public long getAllottedCapacity() {
        // Falls back to DEFAULT_CAPACITY, which is not declared in this class, when no capacity is
        // stored.
        return utils.getOptionalLong(Keys.allottedCapacity, DEFAULT_CAPACITY);
    }

    public TargetArchiveProperties setAllottedCapacity(long allottedCapacity) {
        setProperty(Keys.allottedCapacity, String.valueOf(allottedCapacity));
        return this;
    }

    public String getUsername() {
        return utils.getOptional(Keys.username);
    }

    public TargetArchiveProperties setUsername(String username) {
        setOrRemove(Keys.username, username);
        return this;
    }

    public String getEmail() {
        return utils.getOptional(Keys.email);
    }

    public TargetArchiveProperties setEmail(String email) {
        setOrRemove(Keys.email, email);
        return this;
    }

    public String getOrgName() {
        return utils.getOptional(Keys.orgName);
    }

    public TargetArchiveProperties setOrgName(String orgName) {
        setOrRemove(Keys.orgName, orgName);
        return this;
    }

    public int getOrgId() {
        // Org ids default to 0 when absent, and so do guid and targetGuid below.
        return utils.getOptionalInt(Keys.orgId, 0);
    }

    public TargetArchiveProperties setOrgId(int orgId) {
        setProperty(Keys.orgId, String.valueOf(orgId));
        return this;
    }

    public int getParentOrgId() {
        return utils.getOptionalInt(Keys.parentOrgId, 0);
    }

    public TargetArchiveProperties setParentOrgId(int parentOrgId) {
        setProperty(Keys.parentOrgId, String.valueOf(parentOrgId));
        return this;
    }

    public String getUserPassword() {
        return utils.getOptional(Keys.userPassword);
    }

    public TargetArchiveProperties setUserPassword(String password) {
        setOrRemove(Keys.userPassword, password);
        return this;
    }

    public TargetArchiveProperties removeUserPassword() {
        // Has the same effect as setUserPassword(null).
        remove(Keys.userPassword);
        return this;
    }

    public long getGuid() {
        return utils.getOptionalLong(Keys.guid, 0L);
    }

    public TargetArchiveProperties setGuid(long guid) {
        setProperty(Keys.guid, String.valueOf(guid));
        return this;
    }

    public long getTargetGuid() {
        return utils.getOptionalLong(Keys.targetGuid, 0L);
    }

    public TargetArchiveProperties setTargetGuid(long guid) {
        setProperty(Keys.targetGuid, String.valueOf(guid));
        return this;
    }

    /** @return the stored key type, or null when none is stored */
    public SecurityKeyType getSecurityKeyType() {
        // A stored name that matches no SecurityKeyType constant makes valueOf throw
        // IllegalArgumentException; setSecurityKeyType stores name(), which always reads back.
        final String value = utils.getOptional(Keys.securityKeyType);
        return value != null ? SecurityKeyType.valueOf(value) : null;
    }

    public TargetArchiveProperties setSecurityKeyType(SecurityKeyType keyType) {
        setOrRemove(Keys.securityKeyType, keyType != null ? keyType.name() : null);
        return this;
    }

    /** @return the stored key checksum, or null when none is stored */
    public IDigestValue getDataKeyChecksum() {
        final String value = utils.getOptional(Keys.dataKeyChecksum);
        // Empty text counts as absent. The decoded bytes are always wrapped as MD5Value, whatever
        // IDigestValue type was stored, and malformed Base64 makes the decoder throw
        // IllegalArgumentException.
        return value != null && value.length() > 0 ? new MD5Value(Base64.getDecoder().decode(value)) : null;
    }

    public TargetArchiveProperties setDataKeyChecksum(IDigestValue sha1) {
        // Stores the digest's raw bytes as Base64 text; a null digest removes the key.
        setOrRemove(Keys.dataKeyChecksum, sha1 != null ? Base64.getEncoder().encodeToString(sha1.getBytes()) : null);
        return this;
    }

    /** @return the stored secure data key, or null when none is stored */
    public IEncryptedArchiveKey getSecureDataKey() {
        return getEncryptedKey(Keys.secureDataKey);
    }

    public TargetArchiveProperties setSecureDataKey(IEncryptedArchiveKey secureDataKey) {
        setOrRemove(Keys.secureDataKey, secureDataKey != null ? secureDataKey.toProperty() : null);
        return this;
    }

    public TargetArchiveProperties removeSecureDataKey() {
        // Has the same effect as setSecureDataKey(null), and removeSecureDataKeyQA below does the
        // same for the QA key.
        remove(Keys.secureDataKey);
        return this;
    }

    /** @return the stored second secure data key (secureDataKeyQA), or null when none is stored */
    public IEncryptedArchiveKey getSecureDataKeyQA() {
        return getEncryptedKey(Keys.secureDataKeyQA);
    }

    public TargetArchiveProperties setSecureDataKeyQA(IEncryptedArchiveKey secureDataKeyQA) {
        setOrRemove(Keys.secureDataKeyQA, secureDataKeyQA != null ? secureDataKeyQA.toProperty() : null);
        return this;
    }

    public TargetArchiveProperties removeSecureDataKeyQA() {
        remove(Keys.secureDataKeyQA);
        return this;
    }

    private IEncryptedArchiveKey getEncryptedKey(final String key) {
        final String value = utils.getOptional(key);
        // Shared by both secure-key getters; empty text counts as no key, so fromProperty is only
        // ever given non-empty text.
        return value != null && value.length() > 0 ? SecureDataKey.fromProperty(value) : null;
    }

    public boolean isReplaceManifest() {
        return utils.getOptionalBoolean(Keys.replaceManifest, false);
    }

    public TargetArchiveProperties setReplaceManifest(boolean replaceManifest) {
        setProperty(Keys.replaceManifest, String.valueOf(replaceManifest));
        return this;
    }

    public boolean isFoundDups() {
        return utils.getOptionalBoolean(Keys.foundDups, false);
    }

    public TargetArchiveProperties setFoundDups(boolean foundDups) {
        setProperty(Keys.foundDups, String.valueOf(foundDups));
        return this;
    }

    public boolean isMaintenanceRequired() {
        return utils.getOptionalBoolean(Keys.maintenanceRequired, false);
    }

    public TargetArchiveProperties setMaintenanceRequired(boolean maintRequired) {
        setProperty(Keys.maintenanceRequired, String.valueOf(maintRequired));
        return this;
    }

    public boolean isVerifyRestore() {
        return utils.getOptionalBoolean(Keys.verifyRestore, false);
    }

    public TargetArchiveProperties setVerifyRestore(boolean verifyRestore) {
        setProperty(Keys.verifyRestore, String.valueOf(verifyRestore));
        return this;
    }

    /**
     * Copies the identity fields into this file and leaves username, targetGuid and the key
     * properties untouched. The data key is stored as Base64 and removed when the identity has
     * none. privateDataPassword is always written, as true or false. Only setOrRemove and the
     * setters here change values; nothing is stored to disk.
     */
    public TargetArchiveProperties setFromBackupSourceIdentityProperties(BackupSourceIdentityProperties p) {
        setEmail(p.getEmail());
        setOrgName(p.getOrgName());
        setOrgId(p.getOrgId());
        setParentOrgId(p.getParentOrgId());
        setUserPassword(p.getUserPassword());
        setGuid(p.getGuid());
        setOrRemove(Keys.dataKey, p.getDataKey() != null ? Base64.getEncoder().encodeToString(p.getDataKey()) : null);
        setProperty(Keys.privateDataPassword, String.valueOf(p.isPrivateDataPassword()));
        return this;
    }

    public BackupSourceIdentityProperties getBackupSourceIdentityProperties() {
        // Rebuilds the identity from the same keys that setFromBackupSourceIdentityProperties
        // writes, so the two round-trip. An absent or empty dataKey yields null, and an absent
        // privateDataPassword yields false.
        final String dataKey = utils.getOptional(Keys.dataKey);
        return new BackupSourceIdentityProperties(getEmail(), getOrgName(), getOrgId(), getParentOrgId(),
                getUserPassword(), getGuid(),
                dataKey != null && dataKey.length() > 0 ? Base64.getDecoder().decode(dataKey) : null,
                utils.getOptionalBoolean(Keys.privateDataPassword, false));
    }

    public int getNumFilesScanned() {
        return utils.getOptionalInt(Keys.numFilesScanned, 0);
    }

    public TargetArchiveProperties setNumFilesScanned(int filesScanned) {
        setProperty(Keys.numFilesScanned, String.valueOf(filesScanned));
        return this;
    }

    public long getNumBytesScanned() {
        return utils.getOptionalLong(Keys.numBytesScanned, 0L);
    }

    public TargetArchiveProperties setNumBytesScanned(long bytesScanned) {
        setProperty(Keys.numBytesScanned, String.valueOf(bytesScanned));
        return this;
    }

    public int getNumRemainingFiles() {
        return utils.getOptionalInt(Keys.numRemainingFiles, 0);
    }

    public TargetArchiveProperties setNumRemainingFiles(int numRemainingFiles) {
        setProperty(Keys.numRemainingFiles, String.valueOf(numRemainingFiles));
        return this;
    }

    public long getNumRemainingBytes() {
        return utils.getOptionalLong(Keys.numRemainingBytes, 0L);
    }

    public TargetArchiveProperties setNumRemainingBytes(long numRemainingBytes) {
        setProperty(Keys.numRemainingBytes, String.valueOf(numRemainingBytes));
        return this;
    }

    /** @return the stats of the compaction in progress; all zero when none is */
    public CompactStats getRunningCompactStats() {
        // Every field defaults to 0 when absent, so after clearRunningCompactStats this returns
        // all zeros. The timestamp defaults to 0 here, unlike the -1 used for the sync timestamp.
        // The arguments follow the order in which setRunningCompactStats reads the getters, so
        // reordering them would swap values.
        return new CompactStats(utils.getTimeFromDate(Keys.RunningCompact.lastCompactTimestamp, 0L),
                utils.getOptionalLong(Keys.RunningCompact.numBlocks, 0L),
                utils.getOptionalLong(Keys.RunningCompact.numBlocksCompleted, 0L),
                utils.getOptionalLong(Keys.RunningCompact.numBlocksToCompact, 0L),
                utils.getOptionalLong(Keys.RunningCompact.numBlocksCompacted, 0L),
                utils.getOptionalLong(Keys.RunningCompact.numBlocksFailedChecksum, 0L),
                utils.getOptionalLong(Keys.RunningCompact.bytesRemoved, 0L),
                utils.getOptionalLong(Keys.RunningCompact.totalBytes, 0L));
    }

    public TargetArchiveProperties setRunningCompactStats(CompactStats compactStats) {
        // compactStats must not be null. The timestamp goes through setDateFromTime, as the sync
        // timestamp does, while the counts are stored as plain numbers.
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

    /** Forgets the compaction in progress, so the next one starts fresh. */
    public TargetArchiveProperties clearRunningCompactStats() {
        // This prefix text must stay equal to the start of every RunningCompact key, or some of
        // them would be left behind.
        clearAllStartingWith("running.compact.");
        return this;
    }

    /** @return the checksum of the source's transaction log last validated, or null when none is stored */
    public MD5Value getLastSourceTxLogChecksumValidated() {
        final String value = utils.getOptional(Keys.lastSourceTxLogChecksumValidated);
        // Works like getDataKeyChecksum: empty text counts as absent, and the Base64 bytes are
        // read back as an MD5Value.
        return value != null && value.length() > 0 ? new MD5Value(Base64.getDecoder().decode(value)) : null;
    }

    /**
     * Returns void, unlike the other setters, so it cannot be chained; a null checksum removes the
     * key.
     */
    public void setLastSourceTxLogChecksumValidated(MD5Value checksum) {
        setOrRemove(Keys.lastSourceTxLogChecksumValidated,
                checksum != null ? Base64.getEncoder().encodeToString(checksum.getBytes()) : null);
    }
}
