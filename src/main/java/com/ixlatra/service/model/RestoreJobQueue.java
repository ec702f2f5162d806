package com.ixlatra.service.model;

import com.renrilin.backup.restore.RestoreJob;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The restore jobs the user asked for, by restore id, kept in the service model until they are removed. The
 * requested job is the one the user just started: the backup controller prefers it while it queues the restores.
 */
public class RestoreJobQueue extends Model implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Map<Long, RestoreJob> jobs = new LinkedHashMap<Long, RestoreJob>();

    private transient long requestedRestoreId;

    /**
     * Adds the job, replacing the one with its restore id; the observers are told (outside the queue's lock).
     */
    public void add(RestoreJob job) {
        synchronized (this) {
            jobs.put(job.getRestoreId(), job);
        }
        notifyObservers(); // the backup controller queues it, the desktop lists it
    }

    /**
     * @return the removed job, null when none had the id; the observers are told (outside the queue's lock)
     */
    public RestoreJob remove(long restoreId) {
        final RestoreJob job;
        synchronized (this) {
            job = jobs.remove(restoreId);
        }
        notifyObservers(); // the backup controller cancels it, the desktop drops its row
        return job;
    }

    public synchronized RestoreJob get(long restoreId) {
        return jobs.get(restoreId);
    }

    /**
     * The jobs in their order (RestoreJob's), a copy.
     */
    public synchronized List<RestoreJob> list() {
        final List<RestoreJob> list = new ArrayList<RestoreJob>(jobs.values());
        Collections.sort(list);
        return list;
    }

    /**
     * The jobs are written under the queue's lock, so that a job added or removed meanwhile cannot break the saving
     * of the service model.
     */
    private synchronized void writeObject(ObjectOutputStream out) throws IOException {
        out.defaultWriteObject();
    }

    public synchronized void setRequestedRestoreId(long restoreId) {
        this.requestedRestoreId = restoreId;
    }

    /**
     * The requested job, null when none is requested or it is no longer in the queue.
     */
    public synchronized RestoreJob getRequested() {
        return requestedRestoreId == 0 ? null : jobs.get(requestedRestoreId);
    }
}
