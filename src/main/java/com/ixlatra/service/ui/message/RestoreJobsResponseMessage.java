/*
 * Holds a list of RestoreJob objects, sent as the answer to a request or as a broadcast. The class
 * has only the default constructor, so jobs stays null until setJobs is called.
 */
package com.ixlatra.service.ui.message;

import com.renrilin.backup.restore.RestoreJob;

import java.util.List;

/**
 * The restore jobs of the restore queue (RestoreJob), the answer to RestoreJobsRequestMessage and broadcast
 * when the queue changes.
 */
public class RestoreJobsResponseMessage extends AbstractServiceResponseMessage {

    private static final long serialVersionUID = -4898448310624481854L;

    private List<RestoreJob> jobs;

    public List<RestoreJob> getJobs() {
        return this.jobs;
    }

    /**
     * The list is stored as given, not copied, so later changes by the caller show in the message.
     */
    public void setJobs(List<RestoreJob> jobs) {
        this.jobs = jobs;
    }

    @Override
    public void fromObject(Object o) {
        // Copies the inherited response state first, then takes the same list reference.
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
