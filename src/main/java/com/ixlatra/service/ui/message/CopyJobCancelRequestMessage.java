/*
 * Request naming a job by id to cancel; fromObject copies only the id, and the remote id is the
 * class's serialVersionUID, so changing that constant changes both.
 */
package com.ixlatra.service.ui.message;

import com.renrilin.messaging.message.RequestMessage;

public class CopyJobCancelRequestMessage extends RequestMessage implements IServiceMessage {
    private static final long serialVersionUID = -8983470553037623713L;

    private long jobId;

    @Override
    public void fromObject(Object o) {
        CopyJobCancelRequestMessage msg = (CopyJobCancelRequestMessage) o;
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

    @Override
    public String toString() {
        // No separator is added, so id 42 ends the text as "...42".
        return super.toString() + this.jobId;
    }

}
