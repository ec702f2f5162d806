/*
 * Runs a session's backups through run(), which is the runnable this class gives its base class. A
 * run marks the session active, takes the queued file events through the destination's pipe in
 * processQueue, and waits for the pipe to finish. It then asks the controller service to schedule
 * the next run. stopRunner and the run thread share the volatile stopRequested flag and
 * runnerFinishedMonitor, which run notifies after every run so that a stopping caller can wait for
 * it. Events come in through enqueue and enqueueImmediate, which only offer them to local storage;
 * the run reads them back by peek and removes each one by its path and lastMod.
 */
package com.renrilin.engine.v3.datasession;

import com.renrilin.backup.RunWindow;
import com.renrilin.engine.v3.IDataSession;
import com.renrilin.engine.v3.datapipe.BackupDataPipe;
import com.renrilin.engine.v3.datapipe.BackupDataPipeTransaction;
import com.renrilin.engine.v3.datapipe.DataPipeResultAccumulator.DataPipeResult;
import com.renrilin.engine.v3.datapipe.DataPipeService;
import com.renrilin.engine.v3.datapipe.IDataPipeDelegate;
import com.renrilin.engine.v3.fileactivity.FileActivityEvent;
import com.renrilin.engine.v3.localstorage.ILocalStorageService;
import com.renrilin.engine.v3.localstorage.LocalStorageResult;
import com.renrilin.engine.v3.localstorage.leveldb.BackupSessionFileActivityQueue.FinishedFilesEvent;
import com.renrilin.io.ControlException;
import com.renrilin.keys.DestinationGuid;
import com.renrilin.utils.Time;

import java.util.Collections;
import java.util.Optional;
import java.util.concurrent.ScheduledExecutorService;

/**
 * The backup of one plan to one destination. File events are kept in the session's file activity queue (watched
 * changes for the next run, scanned files at once); a run takes the queue's events in order through the
 * destination's backup data pipe, each leaving the queue once the pipe has sent it (or the file could not be read),
 * until the queue is empty, the session is stopped or the pipe fails. The session runs while its destination's pipe
 * is there: when started ({@link #startNow()}) and as BackupSessionControllerService schedules it (its plan's backup
 * interval after the last completed run).
 */
public class BackupSession extends AbstractDataSession<BackupSessionId> implements IDataSession, IDataPipeDelegate {

	private final ILocalStorageService localStorageService;
	private final DataPipeService dataPipeService;
	private final BackupSessionControllerService controllerService;
	private final RunWindow runWindow = new RunWindow(true, null, null, Collections.emptySet());
	/**
	 * Set by stopRunner on another thread and read by the run loop and by the pipe's check
	 * callback; volatile, so the loop sees the write without taking a lock.
	 */
	private volatile boolean stopRequested;

	public BackupSession(BackupSessionId backupSessionId, ILocalStorageService localStorageService,
			DataPipeService dataPipeService, BackupSessionControllerService controllerService,
			Optional<ScheduledExecutorService> exec) {
		super(BackupSession.class, backupSessionId, localStorageService, Optional.empty(), Optional.empty(), exec,
				Optional.empty());
		this.localStorageService = localStorageService;
		this.dataPipeService = dataPipeService;
		this.controllerService = controllerService;
	}

	/**
	 * Returns the live stats object, not a copy: the controller's pause and resume set the resume
	 * time through it.
	 */
	public SessionStats getBackupSessionStats() {
		return stats;
	}

	/** Whether a run was asked for ({@link #startNow()}) and has not happened yet. */
	public boolean isBackupRequested() {
		return state.backupRequested;
	}

	/** When the session may run: always (the plans give no run window yet). */
	public RunWindow getRunWindow() {
		return runWindow;
	}

	/**
	 * Its counts of files and bytes to back up start again from zero: the plan's watched paths changed, so the next
	 * scan counts them anew.
	 */
	public synchronized void reset() {
		stats.setNumScheduledFiles(0);
		stats.setNumScheduledBytes(0);
		stats.setNumRemainingFilesToBackup(0);
		stats.setNumRemainingSourceBytes(0);
	}

	@Override
	public BackupSessionId getId() {
		return id;
	}

	@Override
	public boolean enqueueImmediate(FileActivityEvent fileActivityEvent) {
		// The false flag puts the event in the current queue, so a run already under way can take
		// it; enqueue passes true, which leaves the event for the next run.
		return localStorageService.backupSessionFileActivityOffer(id, fileActivityEvent, false);
	}

	@Override
	public boolean enqueue(FileActivityEvent fileActivityEvent) {
		return localStorageService.backupSessionFileActivityOffer(id, fileActivityEvent, true);
	}

	@Override
	public Optional<DestinationGuid> getStorageDestinationGuid() {
		return Optional.of(id.getDestinationGuid());
	}

	/** When the session's next run is scheduled (ms); UNSET_TIME when none is. */
	public synchronized long getScheduledExecutionTimestamp() {
		// Holds the same session lock as scheduleNextProcessingInterval, so the scheduled flag and
		// the timestamp are read together.
		return isScheduled() ? stats.getNextBackupTimestamp() : SessionStats.UNSET_TIME;
	}

	@Override
	Runnable getSessionRunnable() {
		return this::run;
	}

	@Override
	void stopRunner() {
		// Set before the wait, so the loop ends at its next check and the pipe's check callback
		// throws in the middle of an event.
		stopRequested = true;
		synchronized (runnerFinishedMonitor) {
			if (isActive()) {
				try {
					// A bounded wait: if the run has not finished after 60 s, the caller goes on
					// anyway. run notifies this monitor in its finally block.
					runnerFinishedMonitor.wait(60_000L);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			}
		}
	}

	@Override
	synchronized void scheduleNextProcessingInterval() {
		if (!shouldSchedule()) {
			// A session that should not be scheduled is moved to idle rather than left in its
			// current state.
			if (!isIdle()) {
				setState(State.IDLE);
			}
			return;
		}
		controllerService.schedule(this);
	}

	@Override
	synchronized boolean isReady() {
		// Readiness needs a pipe for this session's id at the moment of the call; while the
		// destination has no pipe, the session is not ready.
		return !isStopping() && dataPipeService.getDataPipe(id).isPresent();
	}

	private void run() {
		setState(State.ACTIVE);
		// Both are cleared as the run begins: the request is now being served, and a stop meant
		// for an earlier run must not end this one.
		state.backupRequested = false;
		stopRequested = false;
		try {
			Optional<BackupDataPipe> pipe = dataPipeService.getDataPipe(id);
			if (pipe.isPresent()) {
				// Recorded whenever a pipe is present, even if the run then fails or stops; the
				// completed time is set only after the whole queue was emptied.
				stats.setLastBackupTimestamp(Time.getNowInMillis());
				localStorageService.backupSessionFileActivityFlipOrFlush(id);
				boolean completed = processQueue(pipe.get());
				// Waited for even after a partial pass, so the pipe's outstanding sends finish
				// before the run is counted as completed or goes idle.
				pipe.get().awaitComplete(id);
				if (completed) {
					stats.setLastCompletedBackupTimestamp(Time.getNowInMillis());
				}
			}
		} catch (RuntimeException e) {
			// A runtime failure ends this run but not the schedule: the finally block still goes
			// idle and wakes stopRunner, and the next run is still scheduled.
			log.warn("Backup run failed", e);
		} finally {
			setState(State.IDLE);
			synchronized (runnerFinishedMonitor) {
				runnerFinishedMonitor.notifyAll();
			}
		}
		// Called outside the try and after the monitor is released; it takes the session's own
		// lock.
		scheduleNextProcessingInterval();
	}

	/** @return whether the queue was emptied */
	private boolean processQueue(BackupDataPipe pipe) {
		// Each pass peeks at the head event and removes it only after the pipe has handled it, so
		// an event the run did not finish stays first for the next run.
		while (!stopRequested) {
			LocalStorageResult<FileActivityEvent> next = localStorageService.backupSessionFileActivityPeek(id);
			if (next.isError()) {
				return false;
			}
			// An empty queue (null) and the FinishedFilesEvent marker both end the pass as
			// completed; the marker itself is not removed here.
			if (next.get() == null || next.get() instanceof FinishedFilesEvent) {
				return true;
			}
			FileActivityEvent event = next.get();
			BackupDataPipeTransaction txn = pipe.createTransaction(id, event);
			// The callback runs inside the pipe's work, and the ControlException thrown from it
			// lets a stop cut an event short.
			DataPipeResult result = pipe.processEvent(txn, event, this, () -> {
				if (stopRequested) {
					throw new ControlException("backup session stopped");
				}
			});
			// An unreadable file leaves the queue like a sent one, so one bad file does not hold
			// up the rest. Any other result ends the run with the event still at the head.
			if (result == DataPipeResult.SUCCESS || result == DataPipeResult.FILE_ERROR) {
				// If the removal fails, the run stops, because the next peek would return the same
				// event.
				if (!localStorageService.backupSessionFileActivityRemove(id, event.getFilePath(), event.getLastMod())) {
					return false;
				}
			} else {
				log.info("Backup stopped at {}: {}", event.getFilePath(), result);
				return false;
			}
		}
		// Reached only when a stop was requested, so the pass counts as not completed.
		return false;
	}

	@Override
	public String toString() {
		return "BackupSession[id=" + id + ", state=" + state + ", stats=" + stats + "]";
	}
}
