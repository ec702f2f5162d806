/*
 * Destination-side stats for one source's archive, adding in-place adjustments of manifest size
 * and estimated free space.
 */
package com.renrilin.backup.save;

/**
 * The stats the destination keeps for one source's archive; storing a block grows the manifest size and shrinks the
 * estimated free space by its backup length.
 */
public class BackupServerStats extends BackupStats {

    private static final long serialVersionUID = 1L;

    public BackupServerStats(long sourceId, long archiveId) {
        super(sourceId, archiveId);
    }

    /**
     * Locks the same object as the inherited getter and setter, so concurrent adjustments are
     * never lost between the read and the write.
     */
    public synchronized void adjustEstimatedFreeSpace(long adjustment) {
        setEstimatedFreeSpace(getEstimatedFreeSpace() + adjustment);
    }

    public synchronized void adjustManifestSize(long adjustment) {
        setManifestSize(getManifestSize() + adjustment);
    }
}
