/*
 * Carries one SecureRestoreJob from the client to the destination. The one-argument constructor
 * sets the job, getRemoteRestoreJob hands it to the receiver, and the remote id is the
 * serialVersionUID constant.
 */
package com.renrilin.backup.message.restore;

import com.renrilin.backup.message.ABackupMessage;
import com.renrilin.backup.message.IBackupClientMessage;
import com.renrilin.backup.restore.SecureRestoreJob;

/**
 * The backup client asks the destination to restore (push) the files of the restore job to it.
 */
public final class StartRestoreMessage extends ABackupMessage implements IBackupClientMessage {

    /** Also the remote id of the message. */
    private static final long serialVersionUID = 3089926645810577210L;

    private SecureRestoreJob remoteRestoreJob;

    /** Required for deserialization. */
    public StartRestoreMessage() {
    }

    /**
     * The job is stored as given, with no copy and no null check, so a null job is carried as
     * null.
     */
    public StartRestoreMessage(SecureRestoreJob remoteRestoreJob) {
        this.remoteRestoreJob = remoteRestoreJob;
    }

    public SecureRestoreJob getRemoteRestoreJob() {
        return remoteRestoreJob;
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

    @Override
    public String toString() {
        return super.toString() + "remoteRestoreJob=" + remoteRestoreJob;
    }
}
