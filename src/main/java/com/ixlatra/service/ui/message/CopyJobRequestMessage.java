/*
 * Request carrying one job id; fromObject copies that id from another instance of the same class,
 * and getRemoteId returns the serialVersionUID, so that constant also identifies the message type
 * remotely.
 */
package com.ixlatra.service.ui.message;

import com.renrilin.messaging.message.RequestMessage;

/**
 * Indicate a request to copy data from another node (source).
 */
public class CopyJobRequestMessage extends RequestMessage implements IServiceMessage {

    private static final long serialVersionUID = 3816324463961265348L;

    private long jobId;

    public CopyJobRequestMessage() {
    }

    @Override
    public void fromObject(Object o) {
        // An argument of any other type throws ClassCastException.
        final CopyJobRequestMessage msg = (CopyJobRequestMessage) o;
        this.jobId = msg.jobId;
    }

    public long getJobId() {
        return this.jobId;
    }

    public void setJobId(long sourceGuid) {
        this.jobId = sourceGuid;
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

}
