/*
 * Runs a restore job on a background worker, walking each restore group's top-level files and
 * their descendants in the manifest and passing every selected file version to subclass hooks that
 * restore it and report progress. start() sets the running flag, calls restoreStarted and starts
 * the worker; the worker runs the traversal and then stops the queue itself. stop() clears the
 * flag, which the traversal checks before each group and each file, so it unwinds through
 * QueueNotRunning; it then waits up to the given time and closes the restore environment. When the
 * job records a last restored file id, versions are skipped through that id and restoring resumes
 * after it.
 */
package com.renrilin.backup.restore;

import com.renrilin.backup.BackupServerV1;
import com.renrilin.backup.IBackupEntity;
import com.renrilin.backup.exception.QueueNotRunning;
import com.renrilin.backup.handler.RestoreEnvV1;
import com.renrilin.backup.manifest.IBackupFile;
import com.renrilin.backup.manifest.ManifestManager;
import com.renrilin.backup.manifest.SecureFileVersion;
import com.renrilin.backup.manifest.SecureFileVersionSet;
import com.renrilin.backup.manifest.Version;
import com.renrilin.backup.manifest.VersionHistory;
import com.renrilin.backup.manifest.file.FileManifestEntryRemovedException;
import com.renrilin.backup.save.BackupData;
import com.renrilin.io.path.FileId;
import com.renrilin.lang.Bool;
import com.renrilin.lang.ThreadUtils;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.os.metadata.IMetadataServices;
import com.renrilin.os.metadata.MetadataServices;
import com.renrilin.utils.AWorker;

import java.util.Collection;

/**
 * <pre>
 *  
 *  Queue restore items
 *  
 * </pre>
 */

public abstract class RestoreQueue {
    
    /* Class members */

    private static final Logger log = LoggerFactory.getLogger(RestoreQueue.class);
    
    /* Instance members */
    
    protected final BackupServerV1 backupSource;
    /**
     * Built in the constructor with this queue; supplies the manifest and backup entity to the
     * traversal and is closed by every stop call.
     */
    protected final RestoreEnvV1 env;
    /**
     * Set by start and cleared by stop; checkRunning reads it before each group and each file.
     */
    private boolean queueRunning;
    private final RestoreWorker worker;
    /**
     * Counts versions handed to processRestoreTodo, whether they succeed or fail; versions skipped
     * while resuming are not counted.
     */
    private int numRestored;
    protected final RestoreJob restoreJob;
    protected final IMetadataServices metadataServices;
    /**
     * Cleared in restoreFile once the recorded last file id is reached.
     */
    private boolean resume;

    /* Constructor */
    
    public RestoreQueue(BackupServerV1 backupSource, ManifestManager manifestManager, RestoreJob restoreJob) {
        this(backupSource, manifestManager, restoreJob, MetadataServices.getInstance());
    }

    public RestoreQueue(BackupServerV1 backupSource, ManifestManager manifestManager, RestoreJob restoreJob, IMetadataServices metadataServices) {
        this.backupSource = backupSource;
        this.env = new RestoreEnvV1(backupSource, manifestManager, this);
        this.restoreJob = restoreJob;
        // A recorded last id turns on resume mode, in which restoreFile skips every version up to
        // and including the one with that id.
        if (this.restoreJob.getLastRestoreFileId() != null) {
            resume = true;
        }
        this.worker = new RestoreWorker();
        this.metadataServices = metadataServices;
    }


    public RestoreJob getRestoreJob() {
        return restoreJob;
    }

    /**
     * @return true if the queue is ok during restore processing
     */
    protected abstract boolean isOk();

    /**
     * @param backupFile
     * @return true if file should be skipped during restore
     */
    protected boolean shouldSkipFile(IBackupFile backupFile) {
        // The default skips nothing. When an override returns true, the file's children are not
        // visited either, because restoreFiles returns before reaching them.
        return false;
    }

    public boolean isQueueRunning() {
        return queueRunning;
    }

    /* Queue processing methods */

    /**
     * Start the restore queue.
     */
    public void start() {
        if (finer()) {
            // isOk is evaluated here only when trace logging is on.
            logEnter("start", "queueRunning=" + queueRunning + ", isOk=" + isOk());
        }
        try {
            // A second start while running only logs, so the worker is never started twice by this
            // method.
            if (!queueRunning) {
                log.info(msg("Starting restore queue."));
                // Set before the worker starts so its first checkRunning passes.
                queueRunning = true;
                restoreStarted(restoreJob);
                worker.start();
            } else {
                log.info(msg("RestoreQueue is already running."));
            }
        } catch(Exception e) {
            // Failures from restoreStarted or worker.start go to kill, whose default only logs.
            kill("Problem starting restore queue...killing restore & closing session! ", e);
        }
    }

    /**
     * Stop the restore queue.
     */
    public void stop(Boolean cancelled, long waitTime) {
        if (finer()) {
            logEnter("stop", "queueRunning=" + queueRunning + ", cancelled=" + cancelled);
        }
        // Null leaves the job's canceled state as it is; the worker's own stop call passes null.
        if (cancelled != null) {
            restoreJob.setCanceled(cancelled);
        }
        if (queueRunning) {
            log.info(msg("Stopping restore queue. waitTime=" + waitTime + ", cancelled=" + cancelled));
            queueRunning = false;
        }
        // Runs even when the flag was already clear, so repeated stop calls still reach the
        // worker, the wait and env.close.
        worker.stop();
        waitForStop(waitTime);
        // Closed after the wait whether or not the worker has finished.
        env.close();
    }
    
    /**
     * Polls every 50 ms until the worker reports stopped or waitTime passes; for example, 200 ms
     * gives about four polls. A waitTime of zero or less returns at once.
     */
    private void waitForStop(long waitTime) {
        if (waitTime > 0) {
            long start = System.currentTimeMillis();
            long waited = 0;
            while (!worker.isStopped() && (waited = System.currentTimeMillis() - start) < waitTime) {
                ThreadUtils.delay(50);
            }
            if (finer()) {
                log.trace("...waited=" + waited);
            }
        }
    }

    /**
     * The default only logs the warning; it stops nothing itself.
     */
    protected void kill(String msg, Throwable e) {
        log.warn(msg(msg + ", " + e), e);
    }

    private void restoreFiles() {
        log.info(msg("Restoring files."));
        numRestored = 0;
        boolean completed = false;
        boolean error = false;
        try {
            SecureRestoreJob secureJob;
            // A plain job is wrapped so that groups, selection and version options all come from
            // the secure form.
            if (restoreJob instanceof SecureRestoreJob) {
                secureJob = (SecureRestoreJob)restoreJob;
            } else {
                secureJob = SecureRestoreJob.wrap(restoreJob);
            }
            for (SecureRestoreJob.SecureRestoreGroup secureRestoreGroup : secureJob.getSecureRestoreGroups()) {
                // Checked before each group so a stop between groups ends the traversal.
                checkRunning();
                log.info(msg("Restoring restore group=" + secureRestoreGroup));
                /* Mark each restore group as in progress */
                secureRestoreGroup.setInProgress();
                Collection<FileId> parentFileIds = secureRestoreGroup.getTopLevelFileIds();
                if (finer()) {
                    log.trace(msg("parentFileIds=" + parentFileIds));
                }
                for (FileId fileId : parentFileIds) {
                    // Takes the version closest to the group's timestamp; a null result skips that
                    // top-level id and its subtree.
                    SecureFileVersion fileVersion = env.getManifest().getClosestFileVersion(fileId, secureRestoreGroup.getTimestamp());
                    if (fileVersion != null) {
                        restoreFiles(secureJob, secureRestoreGroup, fileVersion);
                    }
                }
            }
            // Reached only when every group was traversed without any exception.
            completed = true;
        } catch (QueueNotRunning e) {
            // A stop is a normal end: completed and error both stay false.
            log.info(msg("Caught QueueNotRunning " + e.getMessage()));
        } catch (Exception e) {
            error = true;
            kill("Problem restoring files...killing restore & closing session! ", e);
        }

        finally {
            try {
                // Always called from finally; its own failure is logged so the summary line is
                // still written.
                restoreStopped(completed, error);
            } catch (Exception e) {
                log.warn(msg("Problem calling restoreStopped. " + e), e);
            }
            log.info(msg("Done restoring files - instrumentationStats(ms)=" + restoreJob.getInstrumentationStats().toString()
                    + ", completed=" + completed + (error ? ", ERROR" : "")));
        }
    }

    /**
     * Depth-first recursion: checks, restores this version, then recurses into its children at the
     * group's timestamp. Every early return below also skips the children.
     */
    private void restoreFiles(SecureRestoreJob secureJob, SecureRestoreJob.SecureRestoreGroup group, SecureFileVersion fileVersion)
        throws QueueNotRunning, Exception {
        checkRunning();
        FileId fileId = fileVersion.getFileId();
        if (shouldSkipFile(fileVersion.getBackupFile())) {
            if (finer())
                log.trace("Ineligible file type for restore...skipping - fileId=" + fileId + ", fileType="
                        + fileVersion.getBackupFile().getFileType());
            return;
        }
        if (group.isNotSelected(fileId)) {
            return;
        }

        // A file selected in another group is left out of this group's traversal.
        if (secureJob.isSelectedInAnotherGroup(fileId)) {
            return;
        }

        // Directories, and any file in a job that is not all-versions, restore one version; only
        // files in an all-versions job restore each version.
        if (fileVersion.isDirectory() || !secureJob.isAllVersions()) {
            /* Single version or dirs restore */
            if (fileVersion.getVersion().isDeleted()) {
                // A deleted version is replaced by the closest non-deleted version the history
                // gives for its timestamp; without one, nothing is restored for it.
                if (secureJob.isIncludeDeleted()) {
                    try {
                        VersionHistory vh = env.getManifest().getFileManifest().getVersionHistory(fileId);
                        Version version = vh != null ? vh.getClosestNonDeletedVersion(fileVersion.getTimestamp()) : null;
                        if (version != null) {
                            log.trace("Restore: " + "Restoring older non-deleted version=" + version);
                            restoreFile(new SecureFileVersion(fileVersion.getBackupFile(), version));
                        } else {
                            log.info("Restore: Unable to find an older non-deleted version for fileVersion=" + fileVersion);
                        }
                    } catch (FileManifestEntryRemovedException e) {
                        // Getting the history for a bad fmf entry throws this; ignore these entries.
                        log.warn("Restore: Bad FMF entry was removed while restoring files, ignoring - fileId=" + fileId);
                    }
                } else {
                    if (log.isTraceEnabled()) {
                        log.trace("Skipping deleted version while restoring fileVersion=" + fileVersion);
                    }
                }
            } else {
                restoreFile(fileVersion);
            }
        } else {
            /* Restore all versions. */
            Collection<Version> versions = env.getManifest().getVersions(fileId);
            // Deleted versions are skipped here; a null or empty list restores nothing, but
            // children are still visited.
            if (versions != null && !versions.isEmpty()) {
                for (Version version : versions) {
                    if (!version.isDeleted()) {
                        restoreFile(new SecureFileVersion(fileVersion.getBackupFile(), version));
                    } else {
                        log.trace("Skipping deleted version when restoring all versions for fileVersion=" + fileVersion);
                    }
                }
            }
        }

        /* children */
        SecureFileVersionSet fileVersionSet = env.getManifest().getChildrenFileVersions(fileId, group.getTimestamp(), restoreJob.isIncludeDeleted());
        // Children are chosen using the job's include-deleted flag; recursion goes one level per
        // directory depth.
        if (fileVersionSet != null) {
            for (SecureFileVersion child : fileVersionSet.getFileVersions()) {
                restoreFiles(secureJob, group, child);
            }
        }
    }

    /**
     * Queue file for restore.
     *
     * @throws QueueNotRunning
     */
    private void restoreFile(SecureFileVersion fileVersion) throws QueueNotRunning, Exception {
        FileId fileId = fileVersion.getFileId();
        // Example: last id F and versions reached in the order A, B, F, G. A, B and F are skipped,
        // resume clears at F, and G is the first restored. If F never appears, nothing is
        // restored.
        if (resume) {
            if (fileId.equals(restoreJob.getLastRestoreFileId())) {
                resume = false;
                log.info(msg("Found resume point - " + fileVersion.getFileId()));
            }
            return;
        }
        notifyFileRestoreStarted(fileVersion);
        RestoreResult result = processRestoreTodo(env.getBackupEntity(), fileVersion);
        // A null result counts as a failure and is passed on as null.
        if (result != null && result.isOk()) {
            notifyFileRestoreDone(fileVersion);
        } else {
            notifyFileRestoreFailed(fileVersion, result);
        }
        numRestored++;
        // Progress is logged at 1000, 2000 and so on.
        if (numRestored % 1000 == 0) {
            log.info(msg("...restoring files - numRestored=" + numRestored));
        }
    }

    protected abstract void restoreStarted(RestoreJob job) throws Exception;
    protected abstract void restoreStopped(boolean complete, boolean error) throws Exception;
    protected abstract void notifyFileRestoreStarted(SecureFileVersion fileVersion) throws Exception;
    public abstract void trackRestoreData(BackupData backupData);
    protected abstract void notifyFileRestoreDone(SecureFileVersion fileVersion) throws Exception;
    protected abstract void notifyFileRestoreFailed(SecureFileVersion fileVersion, RestoreResult result) throws Exception;
    protected abstract RestoreResult processRestoreTodo(IBackupEntity backupEntity, SecureFileVersion fileVersion) throws QueueNotRunning,
        Exception;

    /* Object methods */

    @Override
    public String toString() {
        // Used by msg, so log lines carry the id pair, running state, count and job.
        return backupSource.getIdPair() + ", queueRunning=" + Bool.toChar(queueRunning) + ", numRestored=" + numRestored + ", " + restoreJob;
    }

    /* Inner classes */

    private class RestoreWorker extends AWorker {
        public RestoreWorker() {
            // Names the worker thread with the backup source's id pair.
            super("RstWrk-" + backupSource.getIdPair());
        }

        @Override
        protected void doWork() throws Exception {
            restoreFiles();
            // After the traversal ends, the worker stops the queue itself, leaving the canceled
            // state unchanged and waiting zero.
            RestoreQueue.this.stop(null, 0);
        }

        @Override
        protected boolean handleException(Throwable e) {
            kill("Caught unexpected exception restoring files...killing restore & closing session!", e);
            return false;
        }
    }

    /* Utility methods */

    /**
     * Append this task object to the given string.
     *
     * @param msg the msg to append to.
     */
    protected String msg(String msg) {
        // Every log line built here ends with the queue's toString for context.
        return msg + "; " + this;
    }
    
    protected static boolean fine() {
        return log.isDebugEnabled();
    }

    protected static boolean finer() {
        return log.isTraceEnabled();
    }

    private void logEnter(String method, Object obj) {
        log.trace("RestoreQueue", method, backupSource.getIdPair() + ": " + obj);
    }

    /**
     * Check that the queue is running and ok.
     *
     * @throws QueueNotRunning when the queue is not running or not ok.
     */
    private void checkRunning() throws QueueNotRunning {
        // Both causes raise the same exception, which the group loop in restoreFiles catches and
        // treats as a normal stop.
        if (!queueRunning) {
            throw new QueueNotRunning("NOT RUNNING");
        }
        if (!isOk()) {
            throw new QueueNotRunning("NOT OK");
        }
    }


}
