/*
 * Immutable snapshot of one pair's usage figures, made either from values taken out of BackupStats
 * or from bytes by the ByteBuffer constructor, and turned back into bytes by toBytes. The fixed
 * byte layout written by toBytes and the read order of the ByteBuffer constructor must match field
 * for field. Adding, removing or moving a field therefore means changing LENGTH, toBytes and that
 * constructor together, or values land in the wrong fields. Java serialization of the object is
 * separate from this layout.
 */
package com.renrilin.backup.save;

import java.io.Serializable;
import java.nio.ByteBuffer;

/**
 * The usage of one backup pair (source to destination) that the source reports to the destination and the
 * authority: backup times, scan totals, what remains and the session's progress, and the archive size.
 * <p>
 * Bytes (toBytes, read back by the ByteBuffer constructor): source guid, target guid, last backup, last completed
 * backup, files scanned (int), bytes scanned, remaining files (int), remaining bytes, session bytes completed,
 * session completed rate (double), archive bytes, then the backup-system-started and scanning flags.
 */
public class BackupUsageStats implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Eight longs and one double at 8 bytes each, two ints and two flag bytes: 72 + 8 + 2 = 82
     * bytes. It must equal what toBytes writes, since the buffer from allocate has fixed capacity
     * and one byte too many throws BufferOverflowException.
     */
    private static final int LENGTH = 8 + 8 + 8 + 8 + 4 + 8 + 4 + 8 + 8 + 8 + 8 + 1 + 1;

    private final long sourceGuid;
    private final long targetGuid;
    private final long lastBackupTimestamp;
    private final long lastCompletedBackupTimestamp;
    private final int numFilesScanned;
    private final long numBytesScanned;
    private final int numRemainingFilesToBackup;
    private final long numRemainingSourceBytes;
    private final long sessionSourceBytesCompleted;
    private final double sessionCompletedRate;
    private final long archiveBytes;
    private final boolean backupSystemStarted;
    private final boolean scanning;

    /**
     * Copies the values as given; BackupStats.getBackupUsageStats passes its pair ids here as the
     * two guids.
     */
    public BackupUsageStats(long sourceGuid, long targetGuid, long lastBackupTimestamp,
            long lastCompletedBackupTimestamp, int numFilesScanned, long numBytesScanned, int numRemainingFilesToBackup,
            long numRemainingSourceBytes, long sessionSourceBytesCompleted, double sessionCompletedRate,
            long archiveBytes, boolean backupSystemStarted, boolean scanning) {
        this.sourceGuid = sourceGuid;
        this.targetGuid = targetGuid;
        this.lastBackupTimestamp = lastBackupTimestamp;
        this.lastCompletedBackupTimestamp = lastCompletedBackupTimestamp;
        this.numFilesScanned = numFilesScanned;
        this.numBytesScanned = numBytesScanned;
        this.numRemainingFilesToBackup = numRemainingFilesToBackup;
        this.numRemainingSourceBytes = numRemainingSourceBytes;
        this.sessionSourceBytesCompleted = sessionSourceBytesCompleted;
        this.sessionCompletedRate = sessionCompletedRate;
        this.archiveBytes = archiveBytes;
        this.backupSystemStarted = backupSystemStarted;
        this.scanning = scanning;
    }

    /**
     * Reads in exactly the order toBytes writes, starting at the buffer's position and advancing
     * it by 82; fewer remaining bytes throw BufferUnderflowException, and the buffer's byte order
     * must match the big-endian default used by toBytes.
     */
    public BackupUsageStats(ByteBuffer buf) {
        this.sourceGuid = buf.getLong();
        this.targetGuid = buf.getLong();
        this.lastBackupTimestamp = buf.getLong();
        this.lastCompletedBackupTimestamp = buf.getLong();
        this.numFilesScanned = buf.getInt();
        this.numBytesScanned = buf.getLong();
        this.numRemainingFilesToBackup = buf.getInt();
        this.numRemainingSourceBytes = buf.getLong();
        this.sessionSourceBytesCompleted = buf.getLong();
        this.sessionCompletedRate = buf.getDouble();
        this.archiveBytes = buf.getLong();
        // Any nonzero byte reads as true, not only the 1 that toBytes writes.
        this.backupSystemStarted = buf.get() != 0;
        this.scanning = buf.get() != 0;
    }

    public byte[] toBytes() {
        // A newly allocated ByteBuffer is big-endian, so each value is written most significant
        // byte first; array() returns the whole 82-byte backing array.
        final ByteBuffer buf = ByteBuffer.allocate(LENGTH);
        buf.putLong(sourceGuid);
        buf.putLong(targetGuid);
        buf.putLong(lastBackupTimestamp);
        buf.putLong(lastCompletedBackupTimestamp);
        buf.putInt(numFilesScanned);
        buf.putLong(numBytesScanned);
        buf.putInt(numRemainingFilesToBackup);
        buf.putLong(numRemainingSourceBytes);
        buf.putLong(sessionSourceBytesCompleted);
        buf.putDouble(sessionCompletedRate);
        buf.putLong(archiveBytes);
        // Flags go out as one byte each, 1 for true and 0 for false.
        buf.put((byte) (backupSystemStarted ? 1 : 0));
        buf.put((byte) (scanning ? 1 : 0));
        return buf.array();
    }

    public long getSourceGuid() {
        return sourceGuid;
    }

    public long getTargetGuid() {
        return targetGuid;
    }

    public long getLastBackupTimestamp() {
        return lastBackupTimestamp;
    }

    public long getLastCompletedBackupTimestamp() {
        return lastCompletedBackupTimestamp;
    }

    public int getNumFilesScanned() {
        return numFilesScanned;
    }

    public long getNumBytesScanned() {
        return numBytesScanned;
    }

    public int getNumRemainingFilesToBackup() {
        return numRemainingFilesToBackup;
    }

    public long getNumRemainingSourceBytes() {
        return numRemainingSourceBytes;
    }

    /** The older name of getNumRemainingFilesToBackup. */
    public int getNumRemainingFiles() {
        return numRemainingFilesToBackup;
    }

    /** The older name of getNumRemainingSourceBytes. */
    public long getNumRemainingBytes() {
        return numRemainingSourceBytes;
    }

    public long getSessionSourceBytesCompleted() {
        return sessionSourceBytesCompleted;
    }

    public double getSessionCompletedRate() {
        return sessionCompletedRate;
    }

    public long getArchiveBytes() {
        return archiveBytes;
    }

    public boolean isBackupSystemStarted() {
        return backupSystemStarted;
    }

    public boolean isScanning() {
        return scanning;
    }

    @Override
    public String toString() {
        // The scanned and remaining pairs print as files/bytes, e.g. scanned=10/4096.
        return "BackupUsageStats[" + sourceGuid + ">" + targetGuid + ", lastBackup=" + lastBackupTimestamp
                + ", lastCompleted=" + lastCompletedBackupTimestamp + ", scanned=" + numFilesScanned + "/"
                + numBytesScanned + ", remaining=" + numRemainingFilesToBackup + "/" + numRemainingSourceBytes
                + ", sessionCompleted=" + sessionSourceBytesCompleted + ", rate=" + sessionCompletedRate
                + ", archiveBytes=" + archiveBytes + ", started=" + backupSystemStarted + ", scanning=" + scanning
                + "]";
    }
}
