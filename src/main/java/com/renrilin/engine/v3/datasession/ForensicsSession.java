/*
 * Runs a plan's forensics processing as a scheduled data session that needs no destination. File
 * activity events from scans (enqueueImmediate) and from watching (enqueue) are filtered down to
 * tracked, decorated file events. Each kept event is stamped with the current time and its origin
 * as a ForensicsEvent and handed to the forensics local storage queue. When the session loop
 * fires, runFileProcessing marks the session ACTIVE, lets the ForensicsRunner work, then returns
 * to IDLE and asks the settings service for the next run time; stopRunner cancels the runner and
 * waits a bounded time on the shared monitor.
 */
package com.renrilin.engine.v3.datasession;

import com.renrilin.engine.v3.IDataSession;
import com.renrilin.engine.v3.IForensicsSettingsService;
import com.renrilin.engine.v3.fileactivity.EventTypeDecoratedFileActivityEvent;
import com.renrilin.engine.v3.fileactivity.FileActivityEvent;
import com.renrilin.engine.v3.fileactivity.FileActivityEventType;
import com.renrilin.engine.v3.forensics.ForensicsEvent;
import com.renrilin.engine.v3.forensics.ForensicsRunner;
import com.renrilin.engine.v3.forensics.localstorage.IForensicsLocalStorageService;
import com.renrilin.engine.v3.localstorage.ILocalStorageService;
import com.renrilin.exception.DebugRuntimeException;
import com.renrilin.keys.DestinationGuid;
import com.renrilin.keys.PlanUid;
import com.renrilin.transport.FileType;
import com.renrilin.utils.Time;
import com.renrilin.utils.properties.Property;
import com.renrilin.utils.properties.PropertyContainer;
import com.renrilin.utils.properties.PropertyDescription;
import com.renrilin.utils.properties.TimeProperty;
import com.google.common.base.Preconditions;
import com.google.common.base.Stopwatch;

import java.util.EnumSet;
import java.util.Optional;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**********************************************************************
 * File Activity Events Processor.
 **********************************************************************/
public class ForensicsSession extends AbstractDataSession<ForensicsSessionId> implements IDataSession {
	private final IForensicsLocalStorageService forensicsLocalStorageService;
	private final ForensicsRunner runner;
	private final IForensicsSettingsService forensicsSettingsService;

	/**
	 * Tunables read through the property system; STOP_TIMEOUT is in seconds, defaults to 60, needs
	 * no restart, and stopRunner reads it afresh as milliseconds on each call.
	 */
	@PropertyContainer
	public static class Config {
		@Property(name = "v3.forensics.session.stop.timeout",
			defaultValue = "60",
			requiresRestart = false)
		@PropertyDescription("The maximum number of seconds a ForensicsSession may wait for itself to shutdown.")
		public static TimeProperty STOP_TIMEOUT = TimeProperty.create(TimeUnit.SECONDS);
	}


	public ForensicsSession(
			final ForensicsSessionId dataSessionId, IForensicsSettingsService forensicsSettingsService,
			final IForensicsLocalStorageService forensicsLocalStorageService, final ILocalStorageService localStorageService,
			final Optional<ScheduledExecutorService> exec, final Optional<EnumSet<Status>> status,
			final Optional<State> state, final ForensicsRunner runner) {

		super(ForensicsSession.class, dataSessionId, localStorageService, state, status, exec, Optional.empty());
		this.forensicsSettingsService = forensicsSettingsService;
		this.forensicsLocalStorageService = forensicsLocalStorageService;
		this.runner = runner;

		// Forensics doesn't need a destination, so it never waits for one to become ready.
		this.state.currentStatus.remove(Status.DESTINATION_NOT_READY);
	}

	/**
	 * Scan-found events are not processed at once: like watched events they go to the future
	 * queue, only tagged SCAN instead of WATCH.
	 */
	@Override
	public boolean enqueueImmediate(final FileActivityEvent fileActivityEvent) {
		return enqueueForFuture(fileActivityEvent, ForensicsEvent.FileActivityEventOrigin.SCAN);
	}

	@Override
	public boolean enqueue(final FileActivityEvent fileActivityEvent) {
		return enqueueForFuture(fileActivityEvent, ForensicsEvent.FileActivityEventOrigin.WATCH);
	}

	/**
	 * Enqueues this fileActivityEvent for processing "in the future".
	 */
	private boolean enqueueForFuture(FileActivityEvent fileActivityEvent, ForensicsEvent.FileActivityEventOrigin eventOrigin) {
		// Ignored events still return true, so true does not mean anything was stored; calling
		// equals on the constant also treats a null file type as not a file.
		if (!FileType.FILE.equals(fileActivityEvent.getFileType())) {
			// Forensics, only care about, real files.
			log.trace("Ignoring non-file event={}", fileActivityEvent);
			return true;
		}

		if (fileActivityEvent.isUntrackedParentPath()) {
			log.trace("Ignoring untracked parent path event={}", fileActivityEvent);
			return true;
		}

		// Only decorated events carry the event type needed below; any other event is logged as a
		// warning with a DebugRuntimeException and dropped.
		if (!(fileActivityEvent instanceof EventTypeDecoratedFileActivityEvent)) {
			log.warn(new DebugRuntimeException("enqueue called without decorated event"));
			return true;
		}
		EventTypeDecoratedFileActivityEvent event = (EventTypeDecoratedFileActivityEvent) fileActivityEvent;

		FileActivityEventType eventType = event.getEventType();

		ForensicsEvent forensicsEvent = genForensicsEvent(eventOrigin, eventType);

		// A false result can only come from the storage queue, never from the filters above.
		boolean enqueued = forensicsLocalStorageService.fileActivityQueueEnqueueForFuture(fileActivityEvent, forensicsEvent);

		return enqueued;
	}

	/**
	 * Construct a ForensicsEvent object from our file activity queue information.
	 */
	private ForensicsEvent genForensicsEvent(final ForensicsEvent.FileActivityEventOrigin eventOrigin,
											final FileActivityEventType eventType) {
		// The timestamp is the moment of enqueueing, taken from the clock, not anything carried by
		// the file event.
		final long eventTimestamp = Time.getNowInMillis();
		final ForensicsEvent forensicsEvent = new ForensicsEvent(eventTimestamp, eventType, eventOrigin);
		return forensicsEvent;
	}


	@Override
	public Optional<DestinationGuid> getStorageDestinationGuid() {
		return Optional.empty();
	}

	public PlanUid getPlanUid() {
		return id.getPlanUid();
	}

	@Override
	final Runnable getSessionRunnable() {
		return new Runnable() {
			@Override
			public void run() {
				runFileProcessing();
			}
		};
	}

	/**
	 * The monitor must be held to call wait on it, and wait releases it meanwhile; the wait ends
	 * at STOP_TIMEOUT or on a notify, whichever comes first, and an interrupt is only logged.
	 */
	@Override
	void stopRunner() {
		synchronized (runnerFinishedMonitor) {
			final boolean anythingStopped = runner.cancelRun(getId());
			if (anythingStopped) {
				try {
					runnerFinishedMonitor.wait(Config.STOP_TIMEOUT.getMillis());
				} catch (InterruptedException e) {
					log.warn(e);
				}
			} else {
				log.debug("stopRunner found nothing to cancel");
			}
		}
	}


	/**
	 * When shouldSchedule says no, the session is set to IDLE (only if not already idle) and
	 * nothing is scheduled; otherwise the settings service alone decides the next processing time.
	 */
	@Override
	public synchronized void scheduleNextProcessingInterval() {
		Preconditions.checkNotNull(forensicsLocalStorageService);
		if (!shouldSchedule()) {
			if (!isIdle()) {
				setState(State.IDLE);
			}
			return;
		}


		final long nextProcessingTime = forensicsSettingsService.getNextProcessingTime();
		schedule(nextProcessingTime);
	}

	/**
	 * The enabled check comes first, so a disabled session that is also stopping logs only the
	 * disabled message.
	 */
	@Override
	public synchronized boolean isReady() {
		if (!forensicsSettingsService.isForensicsEnabled()) {
			log.info("Forensics is not enabled.");
			return false;
		}
		if (isStopping()) {
			log.info("ForensicsSession is stopping.");
			return false;
		}
		return true;
	}

	@Override
	public String toString() {
		return "ForensicsSession [id=" + id + ", state=" + state + ", stats=" + stats + "]";
	}

	/**
	 * When the forensics session loop fires, this method is called. This implementation calls the forensics runner
	 * to perform its tasks.
	 */
	protected void runFileProcessing() {
		// The runner fills resultBuilder; it is built here only for the log line.
		final RunnerResult.Builder resultBuilder = new RunnerResult.Builder();
		final Stopwatch sw = Stopwatch.createStarted();

		// Catching Throwable means even an Error from the runner still reaches the IDLE state and
		// rescheduling below.
		try {
			setState(State.ACTIVE);
			runner.performForensicsOperations(this, resultBuilder);

			log.info("Forensics Runner done in {}. Results {}", sw, resultBuilder.build());
		} catch (Throwable throwable) {
			log.warn("Runnable failed during forensics processing}", throwable);
		}

		// scheduleNextProcessingInterval only schedules another run if the session should still be running.
		setState(State.IDLE);
		scheduleNextProcessingInterval();
	}

	@Override
	public ForensicsSessionId getId() {
		return id;
	}
}
