/*
 * Holds pending file-change actions for one set of watched paths and hands them off in batches
 * once they fall due. addAction filters each path through the selection rules, then either merges
 * it with an existing action for the same file, folds it into a scheduled ancestor, or stores it
 * in the actions map keyed by File. Two workers run. The CheckWorker wakes near the earliest due
 * time, removes due actions and passes them to handleScheduledFileActions. The QueueChangeWorker
 * reports counts and sizes through handleScheduledFileQueueChange at most every two seconds. The
 * actions map is also the lock for shared state and the monitor the CheckWorker waits on; nothing
 * is handed off until start has run.
 */
package com.renrilin.backup.watcher;

import com.renrilin.io.FileUtilityService;
import com.renrilin.io.path.Path;
import com.renrilin.lang.ThreadUtils;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.os.mac.metadata.MacOfflineFileUtility;
import com.renrilin.os.win.metadata.WindowsOfflineFileUtility;
import com.renrilin.utils.AWorker;
import com.renrilin.utils.SystemProperties;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class ScheduledFileQueue {

    private static final Logger log = LoggerFactory.getLogger(ScheduledFileQueue.class);

    private final IScheduledFilePaths filePaths;
    private final CheckWorker checkWorker;
    private final QueueChangeWorker queueChangeWorker;
    /**
     * At most one action per file. This map is also the lock guarding nextScheduledTime and
     * flushing, and the monitor the CheckWorker waits on.
     */
    private final Map<File, ScheduledFileAction> actions = new HashMap<File, ScheduledFileAction>();
    /**
     * Default of 300 000 ms (five minutes); the constructor replaces it through setScheduledDelay.
     */
    private long scheduledDelay = 300 * 1000;
    /**
     * Time the CheckWorker expects to run next; addAction compares new due times against it to
     * decide whether to wake that worker early.
     */
    private long nextScheduledTime;
    /**
     * Set by flushScheduledFiles and cleared by the CheckWorker at the end of its pass;
     * flushScheduledFiles polls it to learn when the flush is done.
     */
    private boolean flushing;
    /**
     * True only while handleScheduledFileActions runs on the CheckWorker thread.
     */
    private boolean fileCheckInProgress;
    protected static FileUtilityService fileUtilityService = new FileUtilityService();
    private final MacOfflineFileUtility macOfflineFileUtility = new MacOfflineFileUtility();
    private final WindowsOfflineFileUtility windowsOfflineFileUtility = new WindowsOfflineFileUtility();

    /**
     * Worker thread names carry the paths id. The delay goes through setScheduledDelay so that the
     * minimum is applied.
     */
    ScheduledFileQueue(IScheduledFilePaths paths) {
        this.filePaths = paths;
        this.checkWorker = new CheckWorker("SFQ-CW-" + paths.getId());
        this.queueChangeWorker = new QueueChangeWorker("SFQ-QW-" + paths.getId());
        setScheduledDelay(paths.getScheduledDelay());
    }

    Collection<Path> getPathsToWatch() {
        return filePaths.getPathsToWatch();
    }

    boolean isSelected(Path path) {
        return filePaths.isSelected(path);
    }

    boolean isRunning() {
        return checkWorker.isRunning();
    }

    void setScheduledDelay(long scheduledDelay) {
        // Delays below the minimum are raised to it: one second in a development environment, one
        // minute otherwise. For example, a requested 10 000 ms in production becomes 60 000 ms.
        long minimumDelay = SystemProperties.isDevEnv() ? 1000 : 1 * 60 * 1000;
        log.info(msg("set scheduledDelay=" + scheduledDelay + ", minimumDelay=" + minimumDelay), new Object[] {});

        long oldDelay = this.scheduledDelay;
        this.scheduledDelay = scheduledDelay;
        if (this.scheduledDelay < minimumDelay) {
            this.scheduledDelay = minimumDelay;
        }
        // Only an actual change reschedules; setting the same delay again leaves pending actions
        // and nextScheduledTime as they are.
        if (oldDelay != this.scheduledDelay) {
            nextScheduledTime = System.currentTimeMillis() + this.scheduledDelay;
            adjustScheduledTimes(oldDelay, this.scheduledDelay);
        }
    }

    void start() {
        log.info(msg("Start schedule"), new Object[] {});
        synchronized (actions) {
            if (!checkWorker.isRunning()) {
                checkWorker.start();
            }
            if (!queueChangeWorker.isRunning()) {
                queueChangeWorker.start();
            }
            // The first check is due one full delay after start.
            nextScheduledTime = System.currentTimeMillis() + scheduledDelay;
        }
    }

    void stop() {
        log.info(msg("Stop schedule"), new Object[] {});
        synchronized (actions) {
            checkWorker.stop();
            queueChangeWorker.stop();
        }
    }

    /**
     * Dropping all actions changes the stats, so a report is queued even though nothing is handed
     * off.
     */
    void clearPendingActions() {
        synchronized (actions) {
            actions.clear();
        }
        queueChangeWorker.queueChange();
    }

    /**
     * Ordinary changes fall due one full delay from now.
     */
    void addAction(String filepath, Boolean directory, int action) {
        long scheduledTime = System.currentTimeMillis() + scheduledDelay;
        addAction(filepath, directory, action, scheduledTime);
    }

    /**
     * Retries always use action code 1, take the caller's delay instead of scheduledDelay, and
     * read directory status from the file system at call time.
     */
    void addRetry(File file, long delay) {
        long scheduledTime = System.currentTimeMillis() + delay;
        addAction(file.getAbsolutePath(), file.isDirectory(), 1, scheduledTime);
    }

    /**
     * The selection check runs outside the lock; only the merge into the map and the wakeup
     * decision are done while holding it.
     */
    private void addAction(String filepath, Boolean directory, int actionCode, long actionScheduledTime) {
        try {
            if (isPathSelected(
					filepath,
					directory,
					filePaths,
					fileUtilityService,
					macOfflineFileUtility,
					windowsOfflineFileUtility)) {
				log.trace("File in selected path set - filepath={}", filepath);
				File file = fileUtilityService.newFile(filepath);
				ScheduledFileAction action = new ScheduledFileAction(file, actionCode, actionScheduledTime);
                synchronized (actions) {
                    boolean queueChanged = false;
                    // Starts at the current next run time, so if no earlier time is set below, the
                    // wakeup test stays false.
                    long scheduledTime = nextScheduledTime;

                    // check for existing action for given file and merge

                    ScheduledFileAction existingAction = actions.get(file);
                    if (existingAction != null) {
                        int existingCode = existingAction.getAction();
                        int newCode = action.getAction();
                        // Merge by code: an existing 0 followed by a new 2 removes the entry. An
                        // existing 1 becomes 2 only when the new code is 2. An existing 2 takes
                        // whatever the new code is. Every other pairing keeps the existing code,
                        // and the existing scheduled time is kept rather than the new one.
                        if (existingCode == 0) {
                            if (newCode == 2) {
                                // remove the last action...
                                if (actions.remove(file) == null) {
                                    log.warn(msgShort("Problem removing action=" + action), new Object[] {});
                                } else {
                                    queueChanged = true;
                                }
                            }
                        } else if (existingCode == 1) {
                            if (newCode == 2) {
                                existingAction.setAction(newCode);
                            }
                        } else if (existingCode == 2) {
                            existingAction.setAction(newCode);
                        }
                        // Size is refreshed from the file on every merge; a changed size alone is
                        // enough to queue a stats report.
                        if (existingAction.setFileSize(file)) {
                            // update stats since size changed
                            queueChanged = true;
                        }
                        scheduledTime = existingAction.getScheduledTime();
                    } else {
                        // we don't need to schedule sub tree actions if any of the
                        // ancestors are scheduled
                        ScheduledFileAction parentAction = null;
                        // Code 2 actions are always stored in their own right. Other codes are
                        // folded into the nearest scheduled ancestor, if there is one, which only
                        // records the child.
                        if (action.getAction() != 2
								&& (parentAction = getParent(file)) != null) {
                            if (log.isTraceEnabled()) {
                                log.trace(msgShort("Parent exists...skipping - action=" + action), new Object[] {});
                            }
                            if (parentAction != null) {
                                // track number of children
                                parentAction.trackChild(file);
                                queueChanged = true;
                            }
                        } else {
                            actions.put(file, action);
                            queueChanged = true;
                            // Only a newly stored action can pull the next run earlier; a merged
                            // one reports its existing due time.
                            scheduledTime = action.getScheduledTime();
                        }
                    }

                    if (queueChanged) {
                        queueChangeWorker.queueChange();
                    }

                    // wakeup the check thread if the new schedule time
                    // is less than the next scheduled time...
                    if (scheduledTime < nextScheduledTime) {
                        if (log.isTraceEnabled()) {
                            log.trace(msgShort("WAKEUP CHECK WORKER"), new Object[] {});
                        }

                        checkWorker.wakeup();
                    }
                }
            } else {
                if (log.isTraceEnabled()) {
                    log.trace(msgShort("File not in selected path set - filepath=" + filepath), new Object[] {});
                }
            }
        } catch (Exception e) {
            log.warn(msg("Problem adding a file change action! - filepath=" + filepath + ", actionCode=" + actionCode
                    + ", e=" + e), new Object[] { e });
        }
    }

	/**
	 * A path is selected only if filePaths selects it and, when it is not a directory, it is
	 * neither a Mac nor a Windows offline file stub. When directory is null, the file system is
	 * asked whether the path is a directory.
	 */
	static boolean isPathSelected(
		String filePath,
		Boolean directory,
		IScheduledFilePaths filePaths,
		FileUtilityService fileUtility,
		MacOfflineFileUtility macOfflineFileUtility,
		WindowsOfflineFileUtility windowsOfflineFileUtility
	){
		boolean isDirectory = directory != null ? directory : fileUtility.isDirectory(fileUtilityService.newFile(filePath));
		if (filePaths.isSelected(new Path(filePath, isDirectory))) {
			if (!isDirectory) {
				if (macOfflineFileUtility.isOfflineFile(filePath) || windowsOfflineFileUtility.isOfflineFile(fileUtilityService.newFile(filePath), false)) {
					log.debug("Not selecting offline file stub at path={}", filePath);
					return false;
				}
			}

			return true;
		}

		return false;
	}

	/**
	 * Each stored action counts as one file plus its tracked children. Bytes are the file length
	 * for non-directories plus the children's recorded sizes. For example, a directory action with
	 * 3 children totalling 30 bytes gives numFiles 4 and numBytes 30. The earliest scheduled time
	 * across all actions is also recorded.
	 */
	ScheduledFileStats getStats() {
        ScheduledFileStats stats;
        synchronized (actions) {
            stats = new ScheduledFileStats();
            for (ScheduledFileAction action : actions.values()) {
                stats.updateNextScheduleTime(action.getScheduledTime());
                stats.numFiles++;
                stats.numFiles += action.getNumChildren();
                File file = action.getFile();
                if (!file.isDirectory()) {
                    stats.numBytes += file.length();
                }
                stats.numBytes += action.getSizeOfChildren();
            }
        }
        return stats;
    }

    void updateStats() {
        queueChangeWorker.wakeup();
    }

    void resetLastQueueChangeTime() {
        queueChangeWorker.resetLastQueueChangeTime();
    }

    /**
     * Walks up the parent chain to the first ancestor with a stored action. It stops without a
     * match at the root or at a parent that filePaths marks as top level. The caller must hold the
     * actions lock.
     */
    private ScheduledFileAction getParent(File file) {
        ScheduledFileAction parentAction = null;
        File parent = file.getParentFile();
        if (parent != null) {
            if (actions.containsKey(parent)) {
                parentAction = actions.get(parent);
            } else {
                boolean topLevel = filePaths.isTopLevel(parent);
                if (!topLevel) {
                    parentAction = getParent(parent);
                }
            }
        }
        return parentAction;
    }

    /**
     * Shifts each pending time by the change in delay, but never to earlier than now plus the new
     * delay. Example: going from 300 000 to 60 000, an action due at now+200 000 would move to
     * now-40 000, so it is clamped to now+60 000.
     */
    private void adjustScheduledTimes(long oldDelay, long newDelay) {
        synchronized (actions) {
            if (actions.size() > 0) {
                long delayedTime = System.currentTimeMillis() + newDelay;
                long diff = newDelay - oldDelay;
                for (ScheduledFileAction action : actions.values()) {
                    action.setScheduledTime(Math.max((action.getScheduledTime() + diff), delayedTime));
                }
                queueChangeWorker.queueChange();
            }
        }
        // The CheckWorker is woken even when there are no actions, so it recomputes its wait from
        // the new delay.
        checkWorker.wakeup();
    }

    /**
     * Makes every pending action due at once. It then optionally blocks for up to waitTime ms,
     * polling every 100 ms, until the CheckWorker has finished a pass and cleared flushing, or has
     * stopped.
     */
    void flushScheduledFiles(long waitTime) {
        synchronized (actions) {
            if (checkWorker.isRunning()) {
                // set all times to past...
                long past = System.currentTimeMillis() - 1000 * 60;
                for (ScheduledFileAction action : actions.values()) {
                    action.setScheduledTime(past);
                }
                // flushing is only set while the worker runs; otherwise the wait loop below exits
                // immediately.
                flushing = true;
            }
            checkWorker.wakeup();
        }

        if (waitTime > 0) {
            long start = System.currentTimeMillis();
            while (checkWorker.isRunning() && isFlushing() && (System.currentTimeMillis() - start) < waitTime) {
                ThreadUtils.delay(100);
            }
        }
    }

    private boolean isFlushing() {
        synchronized (actions) {
            return flushing;
        }
    }

    boolean isFileCheckInProgress() {
        // Read without the lock; only the CheckWorker thread sets and clears it.
        return fileCheckInProgress;
    }

    /**
     * Each doWork pass pauses briefly and moves due actions out of the map. It hands them to
     * filePaths, then sleeps on the actions monitor until the next due time or a wakeup.
     */
    private class CheckWorker extends AWorker {

        /**
         * Set under the actions lock, so a wakeup that arrives during a pass, when nothing is
         * waiting, makes that pass skip its final wait instead of being lost.
         */
        private boolean wakeup;

        public CheckWorker(final String threadName) {
            super(threadName);
        }

        @Override
        public void start() {
            log.trace(msg("CheckWorker.start() called."), new Object[] {});
            super.start();
        }

        @Override
        public void stop() {
            log.trace(msg("CheckWorker.stop() called."), new Object[] {});
            super.stop();
        }

        @Override
        public void finish() {
            log.trace(msg("CheckWorker.finish() called."), new Object[] {});
            super.finish();
        }

        protected void doWork() throws Exception {
            ScheduledFileQueue queue = ScheduledFileQueue.this;

            // reset default wait time
            long nextWaitTime = scheduledDelay;

            Logger log = ScheduledFileQueue.log;
            if (log.isTraceEnabled()) {
                log.trace(msgShort("Check worker checking for todos"), new Object[] {});
            }

            try {
                synchronized (queue.actions) {
                    // A flush skips the five-second pause, so due actions are handed off at once.
                    if (!flushing) {
                        // wait 5 seconds before starting work
                        queue.actions.wait(1000 * 5);
                    }
                }

                // Check if we're still running
                if (!isRunning()) {
                    flushing = false;
                    return;
                }

                ArrayList<ScheduledFileAction> todos = new ArrayList<ScheduledFileAction>();
                long now = System.currentTimeMillis();

                synchronized (queue.actions) {
                    // reset next scheduled...will reset in loop for each action
                    queue.nextScheduledTime = now + queue.scheduledDelay;

                    if (queue.actions.size() > 0) {
                        Iterator<ScheduledFileAction> iter = queue.actions.values().iterator();
                        while (iter.hasNext()) {
                            ScheduledFileAction action = iter.next();
                            long scheduledTime = action.getScheduledTime();
                            // Example: with now at 0, an action due at 25 000 is taken. One due at
                            // 40 000 stays, and sets the wait to 40 000 ms if it is the earliest
                            // remaining.
                            if (scheduledTime <= (now + (1000 * 30))) {
                                // actions due within the next 30 seconds are
                                // picked up as todos now as well
                                todos.add(action);
                                // Removed before handling, so a later change to the same file
                                // creates a fresh action instead of merging into one that is being
                                // processed.
                                iter.remove();
                            } else {
                                long waitTime = scheduledTime - now;
                                if (waitTime < nextWaitTime) {
                                    nextWaitTime = waitTime;
                                    queue.nextScheduledTime = scheduledTime;
                                }
                            }
                        }
                    }
                }
                if (log.isTraceEnabled()) {
                    log.trace(msgShort("nextScheduledTime=" + new Date(queue.nextScheduledTime)), new Object[] {});
                }

                if (todos.size() > 0) {
                    if (log.isTraceEnabled()) {
                        log.trace(msgShort("Check worker found some todos - num=" + todos.size()), new Object[] {});
                    }
                    try {
                        queue.fileCheckInProgress = true;
                        // Runs outside the lock, so addAction can keep queuing while a batch is
                        // processed.
                        queue.filePaths.handleScheduledFileActions(todos);
                    } finally {
                        queue.fileCheckInProgress = false;
                    }
                    queue.queueChangeWorker.queueChange();
                }
            } catch (Throwable e) {
                // Errors are logged and the pass still reaches its wait, so one failed batch does
                // not end the loop here.
                handleException(e);
            }

            if (flushing) {
                // update stats....
                queue.queueChangeWorker.queueChange();
            }

            synchronized (queue.actions) {
                flushing = false;
                if (!wakeup) {
                    // wait until the next scheduled time or shutdown
                    if (nextWaitTime <= 0) {
                        // in the very next instant
                        nextWaitTime = 1;
                    }
                    if (log.isDebugEnabled()) {
                        log.debug(msgShort("Check worker waiting - nextWaitTime(ms)=" + nextWaitTime), new Object[] {});
                    }
                    queue.actions.wait(nextWaitTime);
                }

                // reset the wakeup flag for the next loop
                wakeup = false;
            }
        }

        @Override
        public void wakeup() {
            // Locks and notifies the actions map rather than the worker, because that map is the
            // monitor doWork waits on.
            synchronized (actions) {
                actions.notifyAll();
                wakeup = true;
            }
        }

        protected boolean handleException(Throwable e) {
            log.warn(msg("Problem in FileChangeManager.CheckWorker! " + e), new Object[] { e });
            return true;
        }
    }

    private class QueueChangeWorker extends AWorker {
        /**
         * Minimum gap, in ms, between two stats reports.
         */
        private static final long CHANGE_DELAY = 2000;
        /**
         * Pending-report flag. It also picks the wait: 2 000 ms when a change is pending,
         * otherwise wait(0), which blocks until notified.
         */
        private boolean queueChange;
        private long lastQueueChangeTime;

        public QueueChangeWorker(final String threadName) {
            super(threadName);
        }

        @Override
        public void start() {
            log.trace(msgShort("QueueChangeWorker.start() called."), new Object[] {});
            super.start();
        }

        @Override
        public void stop() {
            log.trace(msgShort("QueueChangeWorker.stop() called."), new Object[] {});
            super.stop();
        }

        @Override
        public void finish() {
            log.trace(msgShort("QueueChangeWorker.finish() called."), new Object[] {});
            super.finish();
        }

        private void queueChange() {
            queueChange = true;
            wakeup();
        }

        protected void resetLastQueueChangeTime() {
            // Zero lets the next pass report at once, since any current time is at least
            // CHANGE_DELAY past it.
            lastQueueChangeTime = 0;
        }

        protected void doWork() throws Exception {
            // wait until there is a queue change
            // then at most once every CHANGE_DELAY (2 seconds)
            // report stats

            long timeout = queueChange ? CHANGE_DELAY : 0;
            synchronized (this) {
                wait(timeout);
                // Cleared after the wait; a report that is still too soon sets it again below.
                queueChange = false;
            }

            if (isRunning()) {
                long now = System.currentTimeMillis();
                // Example: if the last report was at 10 000 and a pass runs at 11 000, the gap of
                // 1 000 is under 2 000, so the pass only re-arms the flag and a later pass
                // reports.
                if ((now - lastQueueChangeTime) >= CHANGE_DELAY) {
                    lastQueueChangeTime = now;

                    ScheduledFileStats stats = getStats();
                    filePaths.handleScheduledFileQueueChange(stats);
                } else {
                    // keep the change pending so the next pass reports it after CHANGE_DELAY
                    queueChange = true;
                }
            }
        }

        protected boolean handleException(Throwable e) {
            log.warn(msg("Problem in FileChangeManager.QueueChangeWorker! " + e), new Object[] { e });
            return true;
        }

    }

    /**
     * Adds only the paths id; msg also appends toString, which builds full stats under the actions
     * lock.
     */
    private String msgShort(String msg) {
        return "SFQ:" + filePaths.getId() + ": " + msg;
    }

    private String msg(String msg) {
        return "SFQ:" + filePaths.getId() + ": " + msg + "; " + this;
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("ScheduledFileQueue[").append(filePaths.getId());
        b.append(", scheduledDelay = ").append(scheduledDelay);
        b.append(", nextScheduledTime = ").append(new Date(nextScheduledTime));
        b.append(", flushing = ").append(flushing);
        b.append(", stats = ").append(getStats());
        b.append(", #actions = ").append(actions.size());
        if (log.isTraceEnabled()) {
            b.append(", checkWorker = ").append(checkWorker);
            b.append(", queueChangeWorker = ").append(queueChangeWorker);
        }
        b.append("]");
        return b.toString();
    }

    /**
     * Snapshot built by getStats, which writes numFiles and numBytes directly; callers only read
     * them.
     */
    public static class ScheduledFileStats {
        private int numFiles;
        private long numBytes;
        private long nextScheduledTime;

        public int getNumFiles() {
            return numFiles;
        }

        public long getNumBytes() {
            return numBytes;
        }

        public long getNextScheduledTime() {
            return nextScheduledTime;
        }

        public void updateNextScheduleTime(long next) {
            // Keeps the earliest time seen; zero or less counts as unset, so the first value is
            // always taken.
            if (nextScheduledTime <= 0 || next < nextScheduledTime) {
                nextScheduledTime = next;
            }
        }

        @Override
        public String toString() {
            String result = "ScheduledFileStats[numFiles = " + numFiles + ", numBytes = " + numBytes
                    + ", nextScheduledTime = " + new Date(nextScheduledTime) + "]";
            return result;
        }

    }

}
