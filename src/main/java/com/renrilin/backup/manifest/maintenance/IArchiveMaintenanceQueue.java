/*
 * Declares a queue of maintenance jobs, each keyed by an archive id and a file id, whose pending,
 * running and completed jobs are listed and removed separately. It is started, optionally paused,
 * and stopped; jobs are added with expiration and payload flags plus data key info. A completed
 * job is removed by file id alone.
 */
package com.renrilin.backup.manifest.maintenance;

import com.renrilin.backup.DataKeyInfo;
import com.renrilin.backup.manifest.target.MaintQueueJob;

import java.util.Date;
import java.util.List;

public interface IArchiveMaintenanceQueue {

    public static final Date REQUIRED_DATE = new Date(315554400000L);

    boolean isUserQueue();

    void start(boolean startPaused);

    void stop();

    boolean isStarted();

    void addJob(long archiveId, long fileId, boolean checkExpiration, boolean payloadRequired, DataKeyInfo dataKeyInfo);

    boolean containsJob(long archiveId, long fileId);

    List<MaintQueueJob> getPendingJobs();

    boolean removePendingJob(long archiveId, long fileId);

    List<MaintQueueJob> getCurrentJobs();

    boolean isRunningJob(long archiveId, long fileId);

    boolean interruptJob(long archiveId, long fileId);

    boolean cancelJob(long archiveId, long fileId);

    boolean removeCompletedJob(long fileId);

    List<MaintQueueJob> getCompletedJobs();

    void log();
}
