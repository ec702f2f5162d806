/*
 * A plain Message, not a request, that pauses backups to the computer with the given guid until
 * resumeTime. It has no fromObject.
 */
package com.ixlatra.service.ui.message;

import com.renrilin.messaging.message.Message;

/**
 * Pauses the backup to a computer until the resume time.
 */
public class PauseBackupMessage extends Message implements IServiceMessage {

    private static final long serialVersionUID = -6637463696171866959L;

    /**
     * The guid names the computer whose backup is paused. resumeTime is kept as a bare long with
     * no check of its range.
     */
    private long guid;
    private long resumeTime;

    public PauseBackupMessage() {
    }

    public PauseBackupMessage(long guid, long resumeTime) {
        this.guid = guid;
        this.resumeTime = resumeTime;
    }

    public long getGuid() {
        return this.guid;
    }

    public long getResumeTime() {
        return this.resumeTime;
    }

    /**
     * The remote id is the serialVersionUID.
     */
    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

    @Override
    public String toString() {
        return super.toString() + "[ guid=" + this.guid + ", resumeTime=" + this.resumeTime + " ]";
    }
}
