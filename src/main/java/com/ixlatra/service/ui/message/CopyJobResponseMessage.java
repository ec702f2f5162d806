/*
 * Reply holding a CopyJob plus the inherited error set; the job stays null until setJob or
 * fromObject assigns it.
 */
package com.ixlatra.service.ui.message;

import com.renrilin.io.CopyJob;

public class CopyJobResponseMessage extends AbstractServiceResponseMessage {

    private static final long serialVersionUID = -4443486194575923030L;

    private CopyJob job = null;

    public CopyJob getJob() {
        return this.job;
    }

    public void setJob(CopyJob job) {
        this.job = job;
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

    @Override
    public void fromObject(Object o) {
        // Copies the errors first, then the job.
        super.fromObject(o);
        final CopyJobResponseMessage msg = (CopyJobResponseMessage) o;
        this.job = msg.job;
    }

    @Override
    public String toString() {
        return super.toString() + this.job;
    }

}
