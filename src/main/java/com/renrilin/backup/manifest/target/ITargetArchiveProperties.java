/*
 * Declares the property set kept for one backup target archive, extending the general archive
 * properties with target-side values: owner and organization details, source and target guids, key
 * type with encrypted data keys and checksum, scan and remaining-work counters, maintenance flags
 * and running compaction stats. Most setters return the interface so calls can be chained, while a
 * few return only the base type or nothing. keySet and getProperty give string-keyed access to the
 * stored entries, and clear and isEmpty act on the whole set.
 */
package com.renrilin.backup.manifest.target;

import com.renrilin.archive.key.IEncryptedArchiveKey;
import com.renrilin.backup.SecurityKeyType;
import com.renrilin.backup.identity.BackupSourceIdentityProperties;
import com.renrilin.backup.manifest.CompactStats;
import com.renrilin.backup.manifest.IBackupArchiveProperties;
import com.renrilin.crypto.MD5Value;
import com.renrilin.hash.IDigestValue;

import java.io.IOException;
import java.util.Set;

/**
 * Setters declared here mostly return ITargetArchiveProperties, but the timestamp, lock,
 * compact-stats and checksum setters do not, so a chain that passes through them loses access to
 * the target-specific setters.
 */
public interface ITargetArchiveProperties extends IBackupArchiveProperties {
    
    // Constants
    
    public static final long DEFAULT_CAPACITY = -1;

    
    // Methods
    
    public void clear();
    
    public long getBackupPathsLastModifiedSum();
    /**
     * Returns only the base interface, so a chained call after this one can reach only
     * IBackupArchiveProperties methods.
     */
    public IBackupArchiveProperties setBackupPathsLastModifiedSum(long sum);

    public long getSyncBackupPathsMessageReceivedTimestamp();
    public IBackupArchiveProperties setSyncBackupPathsMessageReceivedTimestamp(long timestamp);

    public long getPersistentArchiveLockDurationInMillis();
    /**
     * The setter takes a duration in milliseconds, matching its getter, and unlike the other
     * setters it may throw IOException, so callers must handle that failure.
     */
    public IBackupArchiveProperties setPersistentArchiveLockDuration(long durationMillis) throws IOException;
    
    /**
     * DEFAULT_CAPACITY, declared above as -1, is the interface's default value for this capacity.
     */
    public long getAllottedCapacity();
    public ITargetArchiveProperties setAllottedCapacity(long allottedCapacity);
    
    public String getUsername();
    public ITargetArchiveProperties setUsername(String username);
    
    public String getEmail();
    public ITargetArchiveProperties setEmail(String email);
    
    public String getOrgName();
    public ITargetArchiveProperties setOrgName(String orgName);
    
    public int getOrgId();
    public ITargetArchiveProperties setOrgId(int orgId);
    
    public int getParentOrgId();
    public ITargetArchiveProperties setParentOrgId(int parentOrgId);
    
    public String getUserPassword();
    public ITargetArchiveProperties setUserPassword(String password);
    
    public long getGuid();
    public ITargetArchiveProperties setGuid(long guid);
    
    public long getTargetGuid();
    public ITargetArchiveProperties setTargetGuid(long guid);
    
    public SecurityKeyType getSecurityKeyType();
    public ITargetArchiveProperties setSecurityKeyType(SecurityKeyType keyType);
    
    public IDigestValue getDataKeyChecksum();
    public ITargetArchiveProperties setDataKeyChecksum(IDigestValue sha1);
    
    public IEncryptedArchiveKey getSecureDataKey();
    public ITargetArchiveProperties setSecureDataKey(IEncryptedArchiveKey secureDataKey);
    
    public IEncryptedArchiveKey getSecureDataKeyQA();
    public ITargetArchiveProperties setSecureDataKeyQA(IEncryptedArchiveKey secureDataKeyQA);
    
    public boolean isReplaceManifest();
    public ITargetArchiveProperties setReplaceManifest(boolean replaceManifest);
    
    public boolean isFoundDups();
    public ITargetArchiveProperties setFoundDups(boolean foundDups);
    
    public boolean isMaintenanceRequired();
    public ITargetArchiveProperties setMaintenanceRequired(boolean maintRequired);
    
    public boolean isVerifyRestore();
    public ITargetArchiveProperties setVerifyRestore(boolean verifyRestore);
    
    /**
     * Copies values from a BackupSourceIdentityProperties into this set, and the getter below
     * returns them gathered into that form.
     */
    public ITargetArchiveProperties setFromBackupSourceIdentityProperties(BackupSourceIdentityProperties props);
    public BackupSourceIdentityProperties getBackupSourceIdentityProperties();
    
    public int getNumFilesScanned();
    public ITargetArchiveProperties setNumFilesScanned(int filesScanned);
    
    public long getNumBytesScanned();
    public ITargetArchiveProperties setNumBytesScanned(long bytesScanned);
    
    public int getNumRemainingFiles();
    public ITargetArchiveProperties setNumRemainingFiles(int numRemainingFiles);
    
    public long getNumRemainingBytes();
    public ITargetArchiveProperties setNumRemainingBytes(long numRemainingBytes);

    /**
     * Clearing, setting and reading the running compaction stats all go through CompactStats; the
     * first two return the base interface for chaining.
     */
    public IBackupArchiveProperties clearRunningCompactStats();
    public IBackupArchiveProperties setRunningCompactStats(CompactStats compactStats);
    public CompactStats getRunningCompactStats();


    /**
     * Keys are typed as Object, so a caller must convert each one before passing it to
     * getProperty, which looks entries up by String name.
     */
    public Set<Object> keySet();
    public String getProperty(String property);

    public boolean isEmpty();

    /**
     * Returns void, so it can't be chained as the setters above can.
     */
    public void setLastSourceTxLogChecksumValidated(MD5Value checksum);
    public MD5Value getLastSourceTxLogChecksumValidated();
}
