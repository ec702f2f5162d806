/*
 * Unlike the entity events, it identifies the backup set only by its id, which also serves as the
 * event source. The id is a plain field, so it survives serialization.
 */
package com.renrilin.backup.event;

/**
 * Sent by a backup set when the destinations of a backup set changed; the backup manager validates its clients again.
 */
public class BackupSetDestinationsChangedEvent implements IBackupEvent {

    private static final long serialVersionUID = 1L;

    private final Long backupSetId;

    public BackupSetDestinationsChangedEvent(Long backupSetId) {
        this.backupSetId = backupSetId;
    }

    public Long getBackupSetId() {
        return backupSetId;
    }

    @Override
    public Object getSource() {
        // The source is the Long id itself, null if the event was built with null.
        return backupSetId;
    }

    @Override
    public String getName() {
        return getClass().getSimpleName();
    }

    @Override
    public String toString() {
        return "BackupSetDestinationsChangedEvent[backupSetId=" + backupSetId + "]";
    }
}
