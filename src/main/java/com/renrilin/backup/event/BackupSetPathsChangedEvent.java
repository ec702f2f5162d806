/*
 * An immutable event that holds only the id of the changed backup set; that id is also its source,
 * its name is the simple class name, and toString prints the id for logs.
 */
package com.renrilin.backup.event;

/**
 * Sent by a backup set when a backup set's paths (selected paths or excludes) changed; the backup manager validates its clients again.
 */
public class BackupSetPathsChangedEvent implements IBackupEvent {

    private static final long serialVersionUID = 1L;

    private final Long backupSetId;

    public BackupSetPathsChangedEvent(Long backupSetId) {
        this.backupSetId = backupSetId;
    }

    public Long getBackupSetId() {
        return backupSetId;
    }

    @Override
    public Object getSource() {
        // The source is the backup set id itself, so getSource and getBackupSetId return the same
        // Long.
        return backupSetId;
    }

    @Override
    public String getName() {
        return getClass().getSimpleName();
    }

    @Override
    public String toString() {
        return "BackupSetPathsChangedEvent[backupSetId=" + backupSetId + "]";
    }
}
