/*
 * Carries the version set of one backed up file back to the requester, together with the query
 * data that the ABackupQueryMessage base holds, so the answer can be matched to its query.
 */
package com.ixlatra.service.ui.message;

import com.renrilin.backup.manifest.VersionSet;
import com.renrilin.backup.restore.BackupQueryData;

/**
 * All the versions of a backed up file, for a GetAllVersionsMessage.
 */
public class GetAllVersionsResultMessage extends ABackupQueryMessage {

    private static final long serialVersionUID = 7450089894910858429L;

    private VersionSet versionSet;

    public GetAllVersionsResultMessage() {
    }

    public GetAllVersionsResultMessage(BackupQueryData backupQueryData, VersionSet versionSet) {
        super(backupQueryData);
        this.versionSet = versionSet;
    }

    public VersionSet getVersionSet() {
        return this.versionSet;
    }

    @Override
    public long getRemoteId() {
        // The remote id is the serialVersionUID constant, so changing that constant changes both.
        return serialVersionUID;
    }

    @Override
    public String toString() {
        return super.toString() + "[ versionSet=" + this.versionSet + " ]";
    }
}
