/*
 * Runs archive maintenance from one queue of pending jobs. start creates a fresh pending queue, at
 * least one MaintJobWorker bound to it, and a MaintLoadWorker. The load worker waits 30 seconds
 * and then, every five minutes while nothing waits and the queue is not paused, takes the due
 * archives from the loader and feeds them back through the manager's addMaintJob. Job workers take
 * jobs one at a time, wait out any pause, ask ArchiveMaintenanceRunRules whether to run and hand
 * the job to the resource. A per-job MaintControl lets stop, cancel and interrupt end a running
 * job at its next check, and each check also throttles.
 */
package com.renrilin.backup.manifest.target;

import com.renrilin.backup.DataKeyInfo;
import com.renrilin.backup.IBackupServer;
import com.renrilin.backup.manifest.maintenance.ArchiveMaintenanceRunRules;
import com.renrilin.backup.manifest.maintenance.IArchiveMaintenanceQueue;
import com.renrilin.backup.manifest.maintenance.IMaintQueueResource;
import com.renrilin.exception.DebugException;
import com.renrilin.io.Control;
import com.renrilin.io.ControlException;
import com.renrilin.lang.ThreadUtils;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.queue.Queue;
import com.renrilin.queue.QueueWorker;
import com.renrilin.throttle.IThrottlerInstance;
import com.renrilin.utils.AWorker;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.function.Supplier;

/**
 * One of the maintenance manager's two queues (system jobs, or the jobs users asked for or that are required): a
 * load worker asks the loader for the archives due every few minutes while nothing is waiting and adds them
 * through the manager; job workers take the jobs one by one, ask ArchiveMaintenanceRunRules whether the archive's
 * maintenance should run and run the job through the resource. Written from ArchiveMaintenanceManager's and
 * IArchiveMaintenanceQueue's calls, after the older queue.
 */
public class ArchiveMaintenanceQueue implements IArchiveMaintenanceQueue {

	private static final Logger log = LoggerFactory.getLogger(ArchiveMaintenanceQueue.class);

	/**
	 * Five minutes: the load worker's sleep between loads, and how long a paused job worker waits
	 * before it checks again without being notified.
	 */
	private static final long WORKER_DELAY = 300000;
	private static final long WORKER_STARTUP_DELAY = 30000;
	/**
	 * Five minutes: the longest cancelJob blocks while waiting for the running job to end.
	 */
	private static final long CANCEL_WAIT = 300000;

	/** Finds the archives due for maintenance. */
	public interface MaintJobLoader {
		List<MaintQueueJob> getMaintJobs();
	}

	private final String name;
	private final ArchiveMaintenanceManager mgr;
	private final boolean userQueue;
	private final IMaintQueueResource resource;
	private final Supplier<IThrottlerInstance> throttlerInstanceSupplier;
	private final MaintJobLoader loader;
	private final MaintLoadWorker loadWorker = new MaintLoadWorker();
	private final List<MaintJobWorker> jobWorkers = new ArrayList<MaintJobWorker>();
	private final List<MaintQueueJob> completedJobs = new ArrayList<MaintQueueJob>();
	/**
	 * Replaced with a new queue on every start from stopped, because stop closes the old one;
	 * workers keep the queue they were built with.
	 */
	private volatile Queue<MaintQueueJob> pending = new Queue<MaintQueueJob>();
	/**
	 * Starts true, so the first start call builds the workers.
	 */
	private volatile boolean stopped = true;
	private volatile boolean paused;

	public ArchiveMaintenanceQueue(String name, ArchiveMaintenanceManager mgr, boolean userQueue,
			IMaintQueueResource resource, Supplier<IThrottlerInstance> throttlerInstanceSupplier, MaintJobLoader loader) {
		// The suffix keeps the user and system queues apart in log messages.
		this.name = name + (userQueue ? "User" : "System");
		this.mgr = mgr;
		this.userQueue = userQueue;
		this.resource = resource;
		this.throttlerInstanceSupplier = throttlerInstanceSupplier;
		this.loader = loader;
	}

	@Override
	public boolean isUserQueue() {
		return userQueue;
	}

	/**
	 * Starts loading and running jobs; a paused start takes jobs but neither loads nor runs them until start(false).
	 */
	@Override
	public synchronized void start(boolean startPaused) {
		paused = startPaused;
		if (stopped) {
			stopped = false;
			pending = new Queue<MaintQueueJob>();
			synchronized (jobWorkers) {
				jobWorkers.clear();
				// At least one worker, even when the resource asks for none.
				for (int i = 0; i < Math.max(1, resource.getNumberOfJobWorkers()); i++) {
					jobWorkers.add(new MaintJobWorker(i, pending));
				}
			}
			for (MaintJobWorker worker : getJobWorkers()) {
				worker.start();
			}
			// The load worker is left alone when it is still running from an earlier start.
			if (!loadWorker.isRunning()) {
				loadWorker.start(true);
			}
		}
		loadWorker.wakeup();
		// Wakes job workers waiting in waitWhilePaused on this queue's lock, so clearing the pause
		// takes effect at once rather than after up to five minutes.
		synchronized (this) {
			notifyAll();
		}
	}

	@Override
	public synchronized void stop() {
		stopped = true;
		loadWorker.stop();
		// Closing the queue and flagging each worker lets a running job end at its next control
		// check; the workers are dropped, and a later start builds new ones.
		pending.close();
		synchronized (jobWorkers) {
			for (MaintJobWorker worker : jobWorkers) {
				worker.stopJob();
			}
			jobWorkers.clear();
		}
		notifyAll();
	}

	@Override
	public boolean isStarted() {
		return !stopped;
	}

	private List<MaintJobWorker> getJobWorkers() {
		synchronized (jobWorkers) {
			return new ArrayList<MaintJobWorker>(jobWorkers);
		}
	}

	/**
	 * Queues the archive's job unless it waits or runs already; on the user queue the archive is marked as asked
	 * for (the job's date is the fixed REQUIRED_DATE when maintenance is required).
	 */
	@Override
	public void addJob(long sourceGuid, long targetGuid, boolean priority, boolean required, DataKeyInfo dataKeyInfo) {
		// The request is recorded even when the job already waits or runs, so a repeated request
		// still updates priority and required.
		resource.setUserRequested(userQueue, sourceGuid, targetGuid, true, priority, required);
		// Reads the volatile field once, so the duplicate check and the add use the same queue
		// object and its lock, even if start swaps pending meanwhile.
		final Queue<MaintQueueJob> queue = pending;
		synchronized (queue) {
			if (!containsJob(sourceGuid, targetGuid)) {
				final MaintQueueJob job = new MaintQueueJob(sourceGuid, targetGuid);
				job.setDataKeyInfo(dataKeyInfo);
				if (userQueue) {
					job.setUserRequestedDate(required ? REQUIRED_DATE : new Date());
				}
				queue.add(job, priority);
			}
		}
	}

	@Override
	public boolean containsJob(long sourceGuid, long targetGuid) {
		// A new job holding only the two guids serves as the lookup key, so the match goes by
		// MaintQueueJob.equals; jobs on a worker, including one still waiting out a pause, count
		// too.
		return isRunningJob(sourceGuid, targetGuid) || pending.contains(new MaintQueueJob(sourceGuid, targetGuid));
	}

	@Override
	public List<MaintQueueJob> getPendingJobs() {
		// A snapshot; changing it does not change the queue.
		return pending.getCopy();
	}

	/** Removes a waiting job (not a running one) and withdraws the user's request for it. */
	@Override
	public boolean removePendingJob(long sourceGuid, long targetGuid) {
		final boolean removed = pending.remove(new MaintQueueJob(sourceGuid, targetGuid));
		if (removed) {
			resource.setUserRequested(userQueue, sourceGuid, targetGuid, false, false, false);
		}
		return removed;
	}

	@Override
	public List<MaintQueueJob> getCurrentJobs() {
		final List<MaintQueueJob> current = new ArrayList<MaintQueueJob>();
		// Walks a copy of the worker list, so a concurrent stop clearing the list does not disturb
		// the loop.
		for (MaintJobWorker worker : getJobWorkers()) {
			final MaintQueueJob job = worker.job;
			if (job != null) {
				current.add(job);
			}
		}
		return current;
	}

	@Override
	public boolean isRunningJob(long sourceGuid, long targetGuid) {
		return getCurrentJobs().contains(new MaintQueueJob(sourceGuid, targetGuid));
	}

	/** Stops the running job; the user's request stays. */
	@Override
	public boolean interruptJob(long sourceGuid, long targetGuid) {
		return cancelJob(sourceGuid, targetGuid, false);
	}

	/** Stops the running job and withdraws the user's request. */
	@Override
	public boolean cancelJob(long sourceGuid, long targetGuid) {
		return cancelJob(sourceGuid, targetGuid, true);
	}

	private boolean cancelJob(long sourceGuid, long targetGuid, boolean removeRequest) {
		final MaintQueueJob key = new MaintQueueJob(sourceGuid, targetGuid);
		for (MaintJobWorker worker : getJobWorkers()) {
			if (key.equals(worker.job)) {
				// Blocks up to five minutes while the job winds down; true is returned once the
				// cancel was signalled, whether or not the job ended in that time.
				worker.cancelJob();
				if (removeRequest) {
					resource.setUserRequested(userQueue, sourceGuid, targetGuid, false, false, false);
				}
				return true;
			}
		}
		return false;
	}

	/** Removes the completed jobs that completed at the given time. */
	@Override
	public boolean removeCompletedJob(long completedTime) {
		boolean removed = false;
		synchronized (completedJobs) {
			for (Iterator<MaintQueueJob> it = completedJobs.iterator(); it.hasNext();) {
				// Every completed job with exactly this time is removed, not only the first.
				if (it.next().getCompletedTime() == completedTime) {
					it.remove();
					removed = true;
				}
			}
		}
		return removed;
	}

	@Override
	public List<MaintQueueJob> getCompletedJobs() {
		synchronized (completedJobs) {
			return new ArrayList<MaintQueueJob>(completedJobs);
		}
	}

	private void throttle() {
		// The supplier is asked on every check, so the throttler in use can change between checks;
		// a null supplier or null throttler means no throttling.
		final IThrottlerInstance throttler = throttlerInstanceSupplier != null ? throttlerInstanceSupplier.get() : null;
		if (throttler != null) {
			throttler.throttle();
		}
	}

	private synchronized void waitWhilePaused() throws InterruptedException {
		// Stop ends the wait as well as resume; the timed wait rechecks both flags even without a
		// notify.
		while (paused && !stopped) {
			wait(WORKER_DELAY);
		}
	}

	@Override
	public void log() {
		log.info("ArchiveMaintenanceQueue[{}]: stopped={}, paused={}, #pending={}, jobWorkers={}, #completed={}", name,
				stopped, paused, pending.size(), getJobWorkers().size(), getCompletedJobs().size());
	}

	private String msg(String s) {
		return "MAINT: " + name + ": " + s;
	}

	/** Loads the due archives while nothing waits, then sleeps a few minutes. */
	private final class MaintLoadWorker extends AWorker {

		MaintLoadWorker() {
			super("MaintLoadWorker-" + (userQueue ? "User" : "System"));
		}

		@Override
		protected void initialize() throws Exception {
			super.initialize();
			// Waits on the worker's own monitor, not the queue's, so the queue's notifyAll in
			// start does not cut this startup delay short.
			synchronized (this) {
				wait(WORKER_STARTUP_DELAY);
			}
		}

		@Override
		protected void doWork() throws Throwable {
			// Loads only when no job is waiting, so due archives are not queued again while
			// earlier loads are still being worked off.
			if (isRunning() && !paused && pending.size() == 0) {
				for (MaintQueueJob job : loader.getMaintJobs()) {
					// Goes through the manager rather than straight to addJob, with priority and
					// required both false.
					mgr.addMaintJob(job.getSourceGuid(), job.getTargetGuid(), userQueue, false, false, job.getDataKeyInfo());
				}
			}
			if (isRunning()) {
				synchronized (this) {
					wait(WORKER_DELAY);
				}
			}
		}

		@Override
		protected boolean handleException(Throwable e) {
			final DebugException d = new DebugException(msg("Exception loading maintenance jobs! " + e), e);
			log.warn(d.getMessage(), d);
			// Logs the failure with its stack and returns true to AWorker.
			return true;
		}
	}

	/** Runs one archive's maintenance at a time. */
	private final class MaintJobWorker extends QueueWorker<MaintQueueJob> {

		private volatile MaintQueueJob job;
		private volatile boolean stopped;
		private volatile boolean running;
		private volatile MaintControl control;

		MaintJobWorker(int num, Queue<MaintQueueJob> queue) {
			super("MaintJobWorker" + num + "-" + (userQueue ? "User" : "System"), queue);
		}

		@Override
		protected void handle(MaintQueueJob item) {
			// Set before the pause wait, so containsJob and isRunningJob already see the job as
			// running and addJob does not queue it a second time.
			job = item;
			try {
				waitWhilePaused();
				// Checks both the queue's flag and this worker's own, since stop may have come
				// while the worker was paused.
				if (ArchiveMaintenanceQueue.this.stopped || stopped) {
					return;
				}
				// A new control per job, so a cancel aimed at the previous job does not carry
				// over.
				control = new MaintControl();
				final IBackupServer source = resource.getBackupServer(item.getSourceGuid(), item.getTargetGuid());
				if (source == null) {
					log.warn(msg("Backup server not found for " + item));
					return;
				}
				// Ends without running, and without marking the job skipped, when the archive is
				// already under maintenance.
				if (source.isArchiveBeingMaintained()) {
					log.info(msg("Archive is already being maintained. " + source));
					return;
				}
				try {
					final TargetMaintenanceJob amj = ArchiveMaintenanceRunRules.shouldRun(source, userQueue, control,
							item.getDataKeyInfo());
					// A null job from the run rules means there is nothing to run now; the job
					// then ends without being recorded as completed.
					if (amj != null) {
						item.setStats(amj.getStats());
						final boolean completed;
						// Set only around runJob, so cancelJob waits for the actual run and not
						// for the checks before it.
						running = true;
						try {
							completed = resource.runJob(amj);
						} finally {
							running = false;
						}
						// Only a run the resource reports as completed is timestamped, kept in the
						// completed list and reported back to the resource.
						if (completed) {
							item.setCompletedTime(System.currentTimeMillis());
							synchronized (completedJobs) {
								completedJobs.add(item);
							}
							resource.completedMaintenanceJob(source);
						}
					}
				} catch (ArchiveMaintenanceRunRules.ArchiveMaintenanceSkippedException e) {
					// A skip is reported with the archive's last maintenance time instead of
					// counting as a failure.
					resource.skippedMaintenanceJob(source, e.getLastMaintenanceTimestamp());
				}
			} catch (Throwable e) {
				final DebugException d = new DebugException(msg("Exception in maintenance job worker! " + e), e);
				log.warn(d.getMessage(), d);
			} finally {
				// Clears the job on every exit path, so the archive no longer counts as running
				// and can be queued again.
				job = null;
			}
		}

		/** Makes the running job stop at its next check and waits (at most 5 minutes) for it. */
		synchronized void cancelJob() {
			// The control may still be null before the first job; then only the wait below runs,
			// which returns at once while running is false.
			final MaintControl c = control;
			if (c != null) {
				c.cancelled = true;
			}
			final long start = System.currentTimeMillis();
			// Polls every 100 milliseconds until the run flag drops or five minutes pass.
			while (running && System.currentTimeMillis() - start < CANCEL_WAIT) {
				ThreadUtils.delay(100);
			}
		}

		void stopJob() {
			stopped = true;
		}

		private final class MaintControl implements Control {
			private volatile boolean cancelled;

			@Override
			public void check() throws ControlException {
				// Any of the three flags stops the job, and the job sees this as a
				// ControlException from its next check.
				if (ArchiveMaintenanceQueue.this.stopped || stopped || cancelled) {
					throw new ControlException("Maintenance stopped");
				}
				throttle();
			}
		}
	}
}
