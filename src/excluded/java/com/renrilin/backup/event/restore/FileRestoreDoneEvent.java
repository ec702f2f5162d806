/*
 * Event that marks one file version as restored; it keeps only the source entity and the version,
 * both handed to AFileVersionEvent.
 */
package com.renrilin.backup.event.restore;

import com.renrilin.backup.IBackupEntity;
import com.renrilin.backup.event.AFileVersionEvent;
import com.renrilin.backup.manifest.IFileVersion;

public class FileRestoreDoneEvent extends AFileVersionEvent {

    private static final long serialVersionUID = 3484769823195452891L;

    public FileRestoreDoneEvent(final IBackupEntity source, final IFileVersion fileVersion) {
        super(source, fileVersion);
    }

}
