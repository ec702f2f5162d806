/*
 * Event that marks one file version as failed to restore; it keeps only the source entity and the
 * version, both handed to AFileVersionEvent.
 */
package com.renrilin.backup.event.restore;

import com.renrilin.backup.IBackupEntity;
import com.renrilin.backup.event.AFileVersionEvent;
import com.renrilin.backup.manifest.IFileVersion;

public class FileRestoreFailedEvent extends AFileVersionEvent {

    private static final long serialVersionUID = 5882256857482659976L;

    public FileRestoreFailedEvent(final IBackupEntity source, final IFileVersion fileVersion) {
        super(source, fileVersion);
    }

}
