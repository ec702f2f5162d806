/*
 * Query reply that carries the FileContents produced for the given query data; it has no toString
 * of its own, so it prints in the base-class form.
 */
package com.renrilin.backup.event.query;

import com.renrilin.backup.IBackupEntity;
import com.renrilin.backup.manifest.FileContents;
import com.renrilin.backup.restore.BackupQueryData;

public class FileContentsEvent extends ABackupQueryEvent {

    private static final long serialVersionUID = -220057700443869147L;

    private final FileContents fileContents;

    public FileContentsEvent(final IBackupEntity source, final BackupQueryData backupQueryData, final FileContents fileContents) {
        super(source, backupQueryData);
        this.fileContents = fileContents;
    }

    public FileContents getFileContents() {
        return fileContents;
    }

}
