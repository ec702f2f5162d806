package com.renrilin.backup.manifest.maintenance;

import com.renrilin.backup.BackupEntity;
import com.renrilin.backup.TargetBackupManager;
import com.renrilin.backup.manifest.BackupArchiveProperties;
import com.renrilin.exception.DebugException;
import com.renrilin.io.Control;
import com.renrilin.io.ControlException;
import com.renrilin.lang.ThreadUtils;
import com.renrilin.queue.Queue;
import com.renrilin.queue.QueueWorker;
import com.renrilin.utils.AWorker;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.Throttler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * ArchiveMaintenanceQueues create maintenance jobs and then work/run those jobs from a queue.
 */
public class ArchiveMaintenanceQueue {
    /**
     * Both delays below are passed to Object.wait, so they are in milliseconds: 300000 is 5
     * minutes between load passes and 30000 is 30 seconds before the first one.
     */
    static final Logger log = Logger.getLogger(ArchiveMaintenanceQueue.class.getName());

    private static final long WORKER_DELAY = 300000;
    private static final long WORKER_STARTUP_DELAY = 30000;

    // the manager this queue is part of
    private final ArchiveMaintenanceManager mgr;

    // method for loading jobs
    private final MaintLoadWorker loadWorker;
    private final MaintJobLoader loader;

    // number of job workers
    private int numJobWorkers = 1;

    // the current job workers
    private final List<MaintJobWorker> jobWorkers = new ArrayList(5);
    // .. a job queue
    private Queue<MaintJob> pending;
    // .. completed jobs
    private List<MaintJob> completedJobs = new ArrayList();

    // need backup manager
    private final TargetBackupManager backupManager;
    // .. and throttle for throttling
    private final Throttler.ThrottlerInstance throttlerInstance;
    // .. and whether this is the user queue
    private final boolean userQueue;

    // and are we running
    private boolean stopped = true;

    // ================================================
    //  Constructor/Initialization
    // ================================================

    /**
     * Create a maint queue
     */
    public ArchiveMaintenanceQueue(ArchiveMaintenanceManager mgr, boolean userQueue, TargetBackupManager backupManager,
            Throttler.ThrottlerInstance throttlerInstance, MaintJobLoader loader) {
        this.mgr = mgr;
        this.userQueue = userQueue;
        this.loadWorker = new MaintLoadWorker();
        this.loader = loader;
        this.backupManager = backupManager;
        this.throttlerInstance = throttlerInstance;
        this.pending = new Queue<MaintJob>();
    }

	// ================================================
	//	User Queue
	// ================================================

    public boolean isUserQueue() {
        return userQueue;
    }

    // ================================================
    //  Throttling
    // ================================================

    private final void throttle() {
        throttlerInstance.throttle();
    }

    public int getRate() {
        // The cast binds before the division, so the run duration is cut to an int first and then
        // divided with integer division: 257 gives 25.
        return (int) throttlerInstance.getRunDuration() / 10;
    }

    // ================================================
    //  Backup Manager
    // ================================================

    /**
     * Return the backup manager holding this queue.
     */
    protected TargetBackupManager getBackupManager() {
        return backupManager;
    }

    // ================================================
    //  Control Stuff
    // ================================================

    /**
     * Start loading and running maintenance jobs.
     */
    public synchronized void start() {
        if (stopped) {
            stopped = false;

            // Start loading jobs.
            if (!loadWorker.isRunning())
                loadWorker.start();

            // reset the queue
            pending = new Queue();

            // and the workers
            startJobWorkers();
        }

        // wake up the job loader
        loadWorker.wakeup();
    }

    /**
     * Stop loading and running maintenance jobs.
     */
    public synchronized void stop() {
        // Stop loading and running maint
        stopped = true;
        loadWorker.stop();

        // close the pending queue
        pending.close();

        // And stop/reset job workers
        synchronized (jobWorkers) {
            for (MaintJobWorker j : jobWorkers) {
                // stopJob() only sets a flag and does not wait. A running job ends at its next
                // control check, and the cleared workers are never restarted.
                j.stopJob();
            }
            jobWorkers.clear();
        }
    }

    private void startJobWorkers() {
        synchronized (jobWorkers) {
            jobWorkers.clear();
            for (int i = 0; i < numJobWorkers; i++) {
                // create the worker using the current config
                MaintJobWorker j = new MaintJobWorker(i, pending);
                jobWorkers.add(j);
            }
        }

        // start the workers outside the sync block
        List<MaintJobWorker> workers = getJobWorkers();
        for (MaintJobWorker j : workers) {
            j.start();
        }
    }

    /**
     * Callers iterate this copy without holding the lock, so a concurrent stop() clearing the list
     * cannot disturb them.
     */
    private List<MaintJobWorker> getJobWorkers() {
        synchronized (jobWorkers) {
            return new ArrayList(jobWorkers);
        }
    }

    /**
     * Return true if maintenance is stopped
     */
    public boolean isStopped() {
        return stopped;
    }

    /**
     * Return true if we're started.
     */
    public boolean isStarted() {
        return !stopped;
    }

    /**
     * Return true if this exact maint job is currently running
     */
    public boolean isRunningJob(long guid) {
        List<MaintJobWorker> workers = getJobWorkers();
        for (MaintJobWorker j : workers) {
            MaintJob job = j.getItem();
            if (job != null && job.guid == guid)
                return true;
        }
        return false;
    }

    /**
     * Return whether this maint job is currently in the pending queue or running.
     */
    public boolean containsJob(long guid) {
        // The lock is the current pending instance. addJob takes the same lock, so its check and
        // add happen as one step against other adders. start() swaps the instance, so the lock
        // only covers the same queue generation.
        synchronized (pending) {
            if (isRunningJob(guid))
                return true;

            // MaintJob equality is by guid alone, so a new MaintJob(guid) finds the queued entry.
            return pending.contains(new MaintJob(guid));
        }
    }

    /**
     * Remove specific maint job from queue.
     */
    public boolean removePendingJob(long guid) {
        // This only touches queued jobs, and the user request is cleared only when something was
        // actually removed. Running jobs need cancelJob or interruptJob.
        boolean removed = pending.remove(new MaintJob(guid));
        // cancel user requested if it was removed
        if (removed) {
            // only cancel on remove
            cancelUserRequested(guid);
        }
        return removed;
    }

    public List<MaintJob> getPendingJobs() {
        return pending.getCopy();
    }

    public List<MaintJob> getPendingJobs(int num) {
        return pending.getCopy(num);
    }

    /**
     * Add the specific maint job.
     */
    void addJob(long guid, boolean priority) {
        // set the user requested flag
        addUserRequested(guid, priority);

        // Check for a duplicate, running or not
        synchronized (pending) {
            // skip it if it's already queued or running
            if (!containsJob(guid)) {
                // add it to the queue with priority
                pending.add(new MaintJob(guid), priority);
            }
        }
    }

    protected final void addUserRequested(long guid, boolean priority) {
        setUserRequested(guid, true, priority);
    }

    protected final void cancelUserRequested(long guid) {
        setUserRequested(guid, false, false);
    }

    /**
     * Set user requested = true, false.  On the system queue this does nothing.
     * On cancel, the archive and its properties are altered in a specific way.
     *
     * @return true if successful
     */
    protected boolean setUserRequested(long guid, boolean userRequested, boolean priority) {
        // on system this does nothing
        boolean ok = true;

        // The system queue, or a guid with no entity, returns true without changing anything.
        if (userQueue) {
            try {
                BackupEntity entity = getBackupEntity(guid);
                if (entity == null)
                    return ok;

                BackupArchiveProperties props = entity.getManifestMgr().getProperties();
                boolean previous = props.isUserRequested();

                if (userRequested) {
                    if (!previous || priority) {
                        // clear the should run timestamp if we're new or priority
                        log.info("User requested maintenance.  Clearing last should run check timestamp. " + entity);
                        // A timestamp of 0 means the next should-run check is not held back by the
                        // previous check time.
                        entity.setLastShouldRunMaintenanceTimestamp(0);
                    }

                    // mark as QUEUED, but never step on a reducing state
                    if (!props.isReducing()) {
                        log.info("User requested maintenance job.  Setting reduce state to QUEUED. " + entity);
                        props.setReduceState(BackupArchiveProperties.ReduceState.QUEUED).store();
                    }

                } else {
                    // if QUEUED then we're removing that, otherwise don't touch it.
                    if (props.getReduceState() == BackupArchiveProperties.ReduceState.QUEUED) {
                        // don't alter any other reduce states
                        log.info("User requested maintenance job was CANCELLED.  Setting QUEUED reduce state to OFF. " + entity);
                        props.setReduceState(BackupArchiveProperties.ReduceState.OFF).store();
                    }

                    // Don't cancel maint when in the middle of a reduce.
                    if (props.isReducing()) {
                        // The cancel is refused here: the user flag stays as it was, the method
                        // returns false, and the timestamp set to now holds off the next check.
                        log.info("User requested maintenance job was CANCELLED but in the middle of reduce, delaying run... reduceState=" + props.getReduceState() + ", " + entity);

                        // set the should run timestamp so the archive isn't checked again immediately
                        entity.setLastShouldRunMaintenanceTimestamp(System.currentTimeMillis());
                        ok = false;
                    }
                }

                // set only on success
                if (ok)
                    props.setUserRequested(userRequested).store();

                // also set the stats request.
                ArchiveMaintenanceStats mstats = new ArchiveMaintenanceStats(entity.getSourceId(), entity.getTargetId());
                mstats.setReduceState(props.getReduceState());
                entity.setArchiveMaintenanceStats(mstats);

            } catch (IOException e) {
                DebugException d = new DebugException(msg("Exception setting user requested flag or QUEUED! " + e + ", guid=" + guid + ", userRequested=" + userRequested), e);
                log.log(Level.WARNING, d.getMessage(), d);
            }
        }

        return ok;
    }

    /**
     * Interrupt a running job.
     */
    public boolean interruptJob(long guid) {
        // This stops the running job but keeps the user request, unlike cancelJob(guid).
        return cancelJob(guid, false);
    }

    /**
     * Cancel a running job.
     */
    public boolean cancelJob(long guid) {
        return cancelJob(guid, true);
    }

    private boolean cancelJob(long guid, boolean removeRequest) {
        List<MaintJobWorker> workers = getJobWorkers();
        for (MaintJobWorker j : workers) {
            MaintJob job = j.getItem();
            if (job != null && job.guid == guid) {
                // This blocks for up to 5 minutes while the job winds down. Only running jobs are
                // matched, not pending ones.
                j.cancelJob();
                // only clear the user request on cancel
                if (removeRequest)
                    cancelUserRequested(guid);
                return true;
            }
        }

        return false;
    }

    public void removeCompletedJob(long completedTime) {
        synchronized (completedJobs) {
            for (Iterator<MaintJob> iterator = completedJobs.iterator(); iterator.hasNext(); ) {
                MaintJob job = iterator.next();
                // Completed time is the key, so every entry recorded at that same millisecond is
                // removed.
                if (job.completedTime == completedTime)
                    iterator.remove();
            }
        }
    }

    public List<MaintJob> getCompletedJobs() {
        synchronized (completedJobs) {
            return new ArrayList(completedJobs);
        }
    }

    /**
     * Get all the current jobs being run.  These are in-progress jobs,
     * not jobs that are just queued.
     */
    public List<MaintJob> getCurrentJobs() {
        // These are jobs whose worker currently holds an item.
        List<MaintJob> currentJobs = new ArrayList();
        List<MaintJobWorker> workers = getJobWorkers();
        for (MaintJobWorker j : workers) {
            MaintJob job = j.getItem();
            if (job != null)
                currentJobs.add(job);
        }

        return currentJobs;
    }

    // ================================================
    //  Backup Entity
    // ================================================

    /**
     * Return the backup entity with passed guid.
     */
    protected BackupEntity getBackupEntity(long guid) {
        return backupManager.getBackupSource(guid);
    }

    /**
     * Completed a maintenance job.
     */
    protected void completedMaintenanceJob(BackupEntity entity) {
        log.finer("Completed maint job - " + entity);
    }

    protected void skippedMaintenanceJob(BackupEntity entity, long lastMaintenanceTimestamp) {
        log.info("Skipped maint job - lastMaintenanceTimestamp=" + (new Date(lastMaintenanceTimestamp)) + ", " + entity);
    }

    /**
     * Set the new maintenance timestamp one maintenance interval from now.
     */
    protected long rejectedMaintenanceJob(BackupEntity entity) {
        // rejecting a request here sets the archive off one maint interval later.
        try {
            long maintInterval = (Long) backupManager.getConfig().maintenanceInterval.getValue();
            // The last-maintenance time is set into the future so the archive counts as recently
            // maintained until then: a 86400000 ms interval puts it one day ahead.
            long maintTimestamp = System.currentTimeMillis() + maintInterval;
            BackupArchiveProperties props = entity.getManifestMgr().getProperties();
            log.info("Rejected maint job.  Setting maintTimestamp=" + maintTimestamp + " (" + (new Date(maintTimestamp)) + "); " + entity);
            props.setLastMaintenanceTimestamp(maintTimestamp);
            return maintTimestamp;

        } catch (IOException e) {
            DebugException d = new DebugException("Exception in rejectedMaintenanceJob! " + e + ", " + entity, e);
            log.log(Level.WARNING, d.getMessage(), d);
            // On failure nothing is changed, and the current time is returned.
            return System.currentTimeMillis();
        }
    }

    // ================================================
    //  Maint Load Worker
    // ================================================

    /**
     * Worker for loading maintenance jobs.
     */
    private final class MaintLoadWorker extends AWorker {
        public MaintLoadWorker() {
            super("MaintLoadWorker-" + (userQueue ? "User" : "System"));
        }

        // ================================================
        //  AWorker Implementation
        // ================================================

        @Override
        protected void initialize() throws Exception {
            super.initialize();
            synchronized (this) {
                // This waits 30 seconds on the worker's own monitor before the first load.
                wait(WORKER_STARTUP_DELAY);
            }
        }

        @Override
        protected void doWork() throws Throwable {
            // load the maint jobs and add them to the manager
            if (isRunning()) {
                // only add if the queue is empty
                int size = pending.size();
                // The loader is only asked when nothing is waiting, so a pass never piles new jobs
                // on top of queued ones.
                if (size == 0) {
                    // and then add those ids to the manager
                    List<MaintJob> moreTodos = loader.getMaintJobs();
                    for (MaintJob maintJob : moreTodos) {
                        // Jobs go through the manager rather than straight into pending, and never
                        // with priority.
                        mgr.addMaintJob(maintJob.guid, userQueue, false);
                    }
                }
            }

            // and sleep a bit
            if (isRunning()) {
                synchronized (this) {
                    // This sleeps 5 minutes between passes. The wait is on this worker's monitor,
                    // the same one initialize() waits on.
                    wait(WORKER_DELAY);
                }
            }
        }

        @Override
        protected boolean handleException(Throwable e) {
            DebugException d = new DebugException(msg("Exception in MaintWorker! " + e), e);
            log.log(Level.WARNING, d.getMessage(), d);

            // continue running
            return true;
        }
    }

    // ================================================
    //  Maint Job Worker
    // ================================================

    /**
     * Workers take a job from the queue and run maintenance for it.
     */
    private class MaintJobWorker extends QueueWorker<MaintJob> {
        private boolean stopped;
        // current running state
        private boolean running;
        // maint control for this job
        private MaintControl maintControl;

        public MaintJobWorker(int num, Queue<MaintJob> queue) {
            super("MaintJobWorker" + num + "-" + (userQueue ? "User" : "System"), queue);
        }

        @Override
        protected void handle(MaintJob job) {
            try {
                // create a new control for this maintenance job
                maintControl = new MaintControl();

                // Check the queue's stopped flag after taking the job
                if (ArchiveMaintenanceQueue.this.stopped)
                    return;

                // Get the actual entity for this job's id.
                BackupEntity entity = getBackupEntity(job.guid);
                if (entity == null) {
                    log.warning(msg("Backup entity not found for " + job));
                    return;
                }

                // Check whether this archive is already being maintained
                if (entity.isArchiveBeingMaintained()) {
                    log.info(msg("BackupEntity is already being maintained. " + entity));
                    return;
                }

                try {
                    // Check to see if we should be running the job, if so get the ArchiveMaintenanceJob
                    ArchiveMaintenanceJob amj = ArchiveMaintenaceRunRules.shouldRun(entity, userQueue, maintControl);
                    // The job can be run
                    if (amj != null) {
                        boolean completed;
                        try {
                            job.setStats(amj.getStats());

                            // keep track of what we're running
                            running = true;

                            // Run the maintenance
                            completed = amj.runJob();
                        } finally {
                            // reset the running flag
                            running = false;
                        }

                        // Completed this job
                        if (completed) {
                            // add to completed jobs list with time
                            job.setCompletedTime(System.currentTimeMillis());
                            synchronized (completedJobs) {
                                // completedJobs only grows here and shrinks only through
                                // removeCompletedJob().
                                completedJobs.add(job);
                            }

                            // do anything after run success
                            completedMaintenanceJob(entity);
                        }
                    }

                } catch (ArchiveMaintenaceRunRules.ArchiveMaintenanceSkippedException e) {
                    // record that we got the chance to run but were too soon after a previous maint
                    skippedMaintenanceJob(entity, e.getLastMaintenanceTimestamp());

                } catch (ArchiveMaintenaceRunRules.ArchiveMaintenanceRejectedException e) {
                    // we got an immediate reject, push the maint timestamp one interval out
                    rejectedMaintenanceJob(entity);
                }

            } catch (Throwable e) {
                // Every failure, including a Throwable, is logged and kept inside handle().
                DebugException d = new DebugException(msg("Exception in JobWorker! " + e), e);
                log.log(Level.WARNING, d.getMessage(), d);
            }
        }

        // ================================================
        //  Control
        // ================================================

        /**
         * Cancel this job and wait for it to complete
         */
        public final void cancelJob() {
            // Holding this worker's monitor makes concurrent cancels wait on each other. The flag
            // is only seen at the job's next check(), and polling every 100 ms gives up after
            // 300000 ms (5 minutes) even if the job is still running.
            synchronized (this) {
                // raise an exception on the next throttle control check
                maintControl.cancelled = true;
                // and wait for the job to stop running, giving up after the wait time
                final long waitTime = 300000;
                long start = System.currentTimeMillis();
                while (running && (System.currentTimeMillis() - start) < waitTime) {
                    ThreadUtils.delay(100);
                }
            }
        }

        public final void stopJob() {
            // set stopped; the current job ends at its next control check
            stopped = true;
        }

        // ================================================
        //  MaintControl
        // ================================================

        private final class MaintControl implements Control {
            // maint cancelled
            private boolean cancelled;

            /**
             * Throws if stopped or cancelled, otherwise throttles.
             */
            public void check() throws ControlException {
                // throws exception if stopped
                if (ArchiveMaintenanceQueue.this.stopped || MaintJobWorker.this.stopped || cancelled)
                    throw new ArchiveMaintStoppedException();

                // explicit throttling
                ArchiveMaintenanceQueue.this.throttle();
            }
        }
    }

    // ================================================
    //  Public Classes
    // ================================================

    /**
     * Loads maintenance jobs.
     */
    public interface MaintJobLoader {
        public List<MaintJob> getMaintJobs();
    }

    /**
     * A maint job
     */
    public static final class MaintJob {
        protected long guid;
        // stats from the job
        private ArchiveMaintenanceStats stats;
        // time this job was completed
        private long completedTime;

        public MaintJob(long guid) {
            this.guid = guid;
        }

        public long getGuid() {
            return guid;
        }

        public ArchiveMaintenanceStats getStats() {
            return stats;
        }

        public void setStats(ArchiveMaintenanceStats stats) {
            this.stats = stats;
        }

        public long getCompletedTime() {
            return completedTime;
        }

        public void setCompletedTime(long completedTime) {
            this.completedTime = completedTime;
        }

        public boolean equals(Object obj) {
            // compare ids
            boolean equals = guid == ((MaintJob) obj).guid;
            return equals;
        }

        public String toString() {
            StringBuffer buffer = new StringBuffer();
            buffer.append(LangUtils.getClassShortName(this.getClass()));
            buffer.append("@");
            buffer.append(hashCode());
            buffer.append("[ ");
            buffer.append(guid);
            buffer.append("]");
            return buffer.toString();
        }
    }

    // ================================================
    //  Exceptions
    // ================================================

    public static final class ArchiveMaintStoppedException extends ControlException {
        private static final long serialVersionUID = 1338760156223060809L;
    }

    // ================================================
    //  Utils
    // ================================================

    protected String msg(String s) {
        return "MAINT: " + s;
    }

    // ================================================
    //  Logging
    // ================================================

    /**
     * Logging.
     */
    public void log() {
        // log everything
        log.config("ArchiveMaintenanceManager.loadWorker=" + loadWorker);
        log.config("ArchiveMaintenanceManager.jobWorkers=" + getJobWorkers());
        log.config("ArchiveMaintenanceManager.stopped=" + stopped);
        log.config("ArchiveMaintenanceManager.#pending=" + pending.size());
        log.config("ArchiveMaintenanceManager.throttlerInstance=" + throttlerInstance);
    }
}
