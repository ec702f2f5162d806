package com.ixlatra.service.ui.message;

import java.io.Serializable;
import java.util.List;

/**
 * The restore jobs of the restore queue (RestoreJob), the answer to RestoreJobsRequestMessage and broadcast
 * when the queue changes. Typed as Serializable until the restore model classes are in the build.
 */
public class RestoreJobsResponseMessage extends AbstractServiceResponseMessage {

    private static final long serialVersionUID = -4898448310624481854L;

    private List<? extends Serializable> jobs;

    public List<? extends Serializable> getJobs() {
        return this.jobs;
    }

    public void setJobs(List<? extends Serializable> jobs) {
        this.jobs = jobs;
    }

    @Override
    public void fromObject(Object o) {
        super.fromObject(o);
        final RestoreJobsResponseMessage msg = (RestoreJobsResponseMessage) o;
        this.jobs = msg.jobs;
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

    @Override
    public String toString() {
        return super.toString() + "[ jobs=" + this.jobs + " ]";
    }
}
