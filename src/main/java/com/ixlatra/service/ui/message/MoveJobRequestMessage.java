/*
 * Asks the service to move the archive of one SourceManifestCopyJob to a new location given as a
 * plain string; fromObject copies both fields from another instance.
 */
package com.ixlatra.service.ui.message;

import com.ixlatra.common.SourceManifestCopyJob;
import com.renrilin.messaging.message.RequestMessage;

/**
 * Moves a backup archive (a manifest copy job) to a new location.
 */
public class MoveJobRequestMessage extends RequestMessage implements IServiceMessage {

    private static final long serialVersionUID = 702046246932678593L;

    private SourceManifestCopyJob job;
    /**
     * Held as a plain String, with no check here on its form.
     */
    private String newArchiveLocation;

    public MoveJobRequestMessage() {
    }

    public MoveJobRequestMessage(SourceManifestCopyJob job, String newArchiveLocation) {
        this.job = job;
        this.newArchiveLocation = newArchiveLocation;
    }

    public SourceManifestCopyJob getJob() {
        return this.job;
    }

    public String getNewArchiveLocation() {
        return this.newArchiveLocation;
    }

    @Override
    public void fromObject(Object o) {
        final MoveJobRequestMessage msg = (MoveJobRequestMessage) o;
        this.job = msg.job;
        this.newArchiveLocation = msg.newArchiveLocation;
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

    @Override
    public String toString() {
        // Both the job, through its own toString, and the new location go into the text.
        return super.toString() + "[ job=" + this.job + ", newArchiveLocation=" + this.newArchiveLocation + " ]";
    }
}
