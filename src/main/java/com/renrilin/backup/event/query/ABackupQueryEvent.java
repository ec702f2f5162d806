/*
 * Abstract base for query reply events: it stores the BackupQueryData next to the source entity,
 * so every subclass exposes the query it answers through one getter.
 */
package com.renrilin.backup.event.query;

import com.renrilin.backup.IBackupEntity;
import com.renrilin.backup.event.ABackupEntityEvent;
import com.renrilin.backup.restore.BackupQueryData;

public abstract class ABackupQueryEvent extends ABackupEntityEvent {

    private static final long serialVersionUID = -6898063309300674432L;

    private final BackupQueryData backupQueryData;

    public ABackupQueryEvent(final IBackupEntity source, final BackupQueryData backupQueryData) {
        super(source);
        this.backupQueryData = backupQueryData;
    }

    public BackupQueryData getBackupQueryData() {
        return backupQueryData;
    }

    @Override
    public String toString() {
        // Prints only the query data, not the source; subclasses such as SearchFileVersionsEvent
        // embed this text inside their own brackets.
        return "ABackupQueryEvent[backupQueryData=" + backupQueryData + "]";
    }

}
