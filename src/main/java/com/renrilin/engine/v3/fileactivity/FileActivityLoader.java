package com.renrilin.engine.v3.fileactivity;

import com.renrilin.engine.v3.datasession.BackupSessionId;
import com.renrilin.keys.PlanUid;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.properties.Property;
import com.renrilin.utils.properties.PropertyContainer;
import com.renrilin.utils.properties.PropertyDescription;
import com.renrilin.utils.properties.TimeProperty;
import com.google.common.annotations.VisibleForTesting;

import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Runs file-activity loading and excluded-file removal on one thread. Work the handler reports as
 * unfinished is retried after RESCHEDULE_DELAY until it finishes, with no retry limit.
 */
class FileActivityLoader {

	private static final Logger log = LoggerFactory.getLogger(FileActivityLoader.class);
	private final FileActivityHandler activityHandler;
	private final ScheduledExecutorService exec;

	@PropertyContainer
	public static class Config {
		/** The time to wait when a file activity loader cannot finish processing 
		 * the file activity of the input set of sessions and needs to reschedule. */
		@PropertyDescription("The number of hours to wait when rescheduling file activity loading.")
		@Property(name = "v3.file.activity.loader.reschedule.delay", defaultValue = "1", requiresRestart = false)
		public static TimeProperty RESCHEDULE_DELAY = TimeProperty.create(TimeUnit.HOURS);
	}
	
	/**
	 * 
	 * @param activityHandler
	 * 		The activity handler to wrap up, not null
	 * @throws NullPointerException if activityHandler is null
	 */
	FileActivityLoader(final FileActivityHandler activityHandler) {
		this.activityHandler = Objects.requireNonNull(activityHandler);
		this.exec = initExecutor();
	}
	
	/**
	 * Threads are named FileActivityLoader-0, -1, and so on. They are daemons, so a pending retry
	 * never keeps the JVM running.
	 */
	private static class FileActivityLoaderThreadFactory implements ThreadFactory {
		private final AtomicLong threadId = new AtomicLong(0);
		@Override
		public Thread newThread(Runnable r) {
			Thread t = new Thread(r);
			t.setName("FileActivityLoader-" + threadId.getAndIncrement());
			t.setDaemon(true);
			return t;
		}
	}
	
	/**
	 * With a single thread, loads and removals never run at the same time as each other.
	 */
	ScheduledExecutorService initExecutor() {
		return Executors.newSingleThreadScheduledExecutor(new FileActivityLoaderThreadFactory());
	}
	
	void tearDown() {
		log.info("Tearing down FileActivityLoader");
		// Interrupts a running task and discards queued retries. After this the executor rejects
		// new schedules, so a retry from a task still running is not queued.
		this.exec.shutdownNow();
		try {
			// Waits at most 10 seconds; a timeout is only logged.
			boolean success = this.exec.awaitTermination(10, TimeUnit.SECONDS);
			if (!success) {
				log.warn("FileActivityLoader waiting for executor to shutdown took too long. {}", this);
			}
		} catch (InterruptedException e) {
			log.warn("FileActivityLoader failed when waiting for executor to shutdown. {}", this, e);
		}
	}
	
	/**
	 * Schedules the loading of file activity from the input sessions in the activity handler.
	 * If the loading does not complete, it will be rescheduled with some delay.
	 * @param sessions
	 * 		The sessions to load file activity for, may not be null.
	 */
	void loadFileActivity(final Set<BackupSessionId> sessions) {
		schedule(0, sessions);
	}
	
	private void schedule(long delayInMs, final Set<BackupSessionId> sessions) {
		exec.schedule(new Runnable() {
			@Override
			public void run() {
				try {
					runLoader(sessions);
				} catch (RuntimeException e) {
					long delay = Config.RESCHEDULE_DELAY.getMillis();
					log.warn("File activity loading failed, rescheduling with a delay of {}ms", delay, e);
					schedule(delay, sessions);
				}
			}
		}, delayInMs, TimeUnit.MILLISECONDS);
	}
	
	/**
	 * This method both runs the loader and handles rescheduling.
	 */
	@VisibleForTesting
	void runLoader(Set<BackupSessionId> sessions) {
		boolean finished = this.activityHandler.loadFileActivity(sessions);
		if (!finished) {
			// Read on every retry, so a changed setting takes effect without a restart. The
			// default of 1 hour is 3,600,000 ms.
			long delay = Config.RESCHEDULE_DELAY.getMillis();
			log.warn("File activity loading did not finish, rescheduling with a delay of {}ms", delay);
			// The same session set is retried, with the same delay rule each time.
			schedule(delay, sessions);
		}
	}
	
	/**
	 * Schedules the removal of excluded files for the input plan uids.
	 */
	public void removeExcludedFiles(final Set<PlanUid> planUids) {
		scheduleRemove(0, planUids);
	}
	
	private void scheduleRemove(long delayInMs, final Set<PlanUid> planUids) {
		exec.schedule(new Runnable() {
			@Override
			public void run() {
				try {
					runRemover(planUids);
				} catch (RuntimeException e) {
					long delay = Config.RESCHEDULE_DELAY.getMillis();
					log.warn("File removal processing failed, rescheduling with a delay of {}ms", delay, e);
					scheduleRemove(delay, planUids);
				}
			}
		}, delayInMs, TimeUnit.MILLISECONDS);
	}
	
	/**
	 * This method both runs the removal process and handles rescheduling.
	 */
	@VisibleForTesting
	void runRemover(Set<PlanUid> planUids) {
		// Same retry rule as runLoader, on the same thread and with the same delay setting.
		boolean finished = this.activityHandler.removeExcludedFiles(planUids);
		if (!finished) {
			long delay = Config.RESCHEDULE_DELAY.getMillis();
			log.warn("File removal processing did not finish, rescheduling with a delay of {}ms", delay);
			scheduleRemove(delay, planUids);
		}
	}
}
