/*
 * One-way report to the authority that pairs a RestoreJob with a completed flag; both are set only
 * by the constructor.
 */
package com.ixlatra.common.cpc.message;

import com.renrilin.backup.restore.RestoreJob;
import com.renrilin.peer.message.PeerMessage;

/**
 * Tells the authority about a restore of this computer: the job, and whether it completed or stopped.
 */
public class CPCRestoreStatusMessage extends PeerMessage implements ICPCMessage {

    private static final long serialVersionUID = 2206364531826781052L;

    /**
     * False both when the restore stopped and for a no-arg instance.
     */
    private boolean completed;
    private RestoreJob job;

    public CPCRestoreStatusMessage() {
    }

    public CPCRestoreStatusMessage(boolean completed, RestoreJob job) {
        this.completed = completed;
        this.job = job;
    }

    public boolean isCompleted() {
        return this.completed;
    }

    public RestoreJob getJob() {
        return this.job;
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

    @Override
    public String toString() {
        // Prints the job through its own toString, so how much of it reaches the log depends on
        // RestoreJob.
        return getClass().getSimpleName() + "[completed=" + this.completed + ", job=" + this.job + "]";
    }
}
