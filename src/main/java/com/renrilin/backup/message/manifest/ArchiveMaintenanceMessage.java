/*
 * Carries one ArchiveMaintenanceStats object from the destination to the client. The class has no
 * toBytes of its own, so the superclass decides how the stats are encoded. The stats are set in
 * the constructor and only read afterwards.
 */
package com.renrilin.backup.message.manifest;

import com.renrilin.backup.message.ABackupMessage;
import com.renrilin.backup.message.IBackupServerMessage;
import com.renrilin.backup.manifest.maintenance.ArchiveMaintenanceStats;

/**
 * The destination tells the backup client how maintenance of its archive goes.
 */
public final class ArchiveMaintenanceMessage extends ABackupMessage implements IBackupServerMessage {

    /** Also the remote id of the message. */
    private static final long serialVersionUID = -4470127761519660583L;

    private ArchiveMaintenanceStats archiveMaintenanceStats;

    /** Required for deserialization. */
    public ArchiveMaintenanceMessage() {
    }

    /**
     * The reference is stored as given, so later changes to the object would still be seen through
     * this message.
     */
    public ArchiveMaintenanceMessage(ArchiveMaintenanceStats archiveMaintenanceStats) {
        this.archiveMaintenanceStats = archiveMaintenanceStats;
    }

    public ArchiveMaintenanceStats getArchiveMaintenanceStats() {
        return archiveMaintenanceStats;
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

    @Override
    public String toString() {
        // Appends directly to the superclass text with no separator, and prints "null" when no
        // stats were given.
        return super.toString() + "archiveMaintenanceStats=" + archiveMaintenanceStats;
    }
}
