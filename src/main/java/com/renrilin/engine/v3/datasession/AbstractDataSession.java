package com.renrilin.engine.v3.datasession;

import com.renrilin.engine.v3.localstorage.ILocalStorageService;
import com.renrilin.engine.v3.localstorage.LocalStorageResult;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.Time;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableSet;

import java.util.EnumSet;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

public abstract class AbstractDataSession<T extends DataSessionId> {

    /**
     * Upper bound, in milliseconds, for the delay of a scheduled execution. See {@link #scheduleAt(long)}
     */
    static final long MAX_DELAY = Long.MAX_VALUE;

    // Tracks active/scheduled/idle state of runner
    final SessionState state;
    final ScheduledExecutorService exec;
    final SessionStats stats;
    final Logger log;
    final Runnable processingRunnable;
    ScheduledFuture<?> scheduledJob;
    final Object[] runnerFinishedMonitor = new Object[0];
    final T id;

    AbstractDataSession(Class<?> clazz, T dataSessionId, ILocalStorageService localStorageService,
            Optional<State> state, Optional<EnumSet<Status>> status, Optional<ScheduledExecutorService> exec,
            Optional<SessionStats> stats) {
        this.state = new SessionState(state, status);
        this.exec = exec.orElseGet(() -> Executors
                .newSingleThreadScheduledExecutor(new DataSessionThreadFactory(clazz.getSimpleName(), dataSessionId)));
        this.log = LoggerFactory.getLogger(clazz, "V3E::" + dataSessionId + " ");
        // Must stay after the logger is set, because restoring stats can log; stats come from
        // local storage only when none are passed in.
        this.stats = stats.orElseGet(() -> restorePersistedStats(dataSessionId, localStorageService));
        this.id = dataSessionId;
        // This calls a subclass method during construction, before subclass fields are
        // initialized, so implementations must not depend on them.
        this.processingRunnable = getSessionRunnable();
    }

    SessionStats restorePersistedStats(T dataSessionId, ILocalStorageService localStorageService) {
        BackupSessionId backupSessionId = new BackupSessionId(dataSessionId);
        LocalStorageResult<SessionStats> backupSessionStatsResult = localStorageService
                .backupSessionDataGetBackupSessionStats(backupSessionId);
        // A storage error is logged and not propagated; both an error and an absent record produce
        // fresh stats for this session.
        if (backupSessionStatsResult.isError()) {
            log.error("Unable to load SessionStats: {}", backupSessionStatsResult.getErrorCode());
            return new SessionStats(backupSessionId);
        }
        if (!backupSessionStatsResult.isPresent()) {
            log.debug("No persisted SessionStats to load");
            return new SessionStats(backupSessionId);
        }
        return backupSessionStatsResult.get();
    }

    /**
     * IDLE = Not performing backup, and not scheduled to perform backup ACTIVE = In process of performing backup
     * SCHEDULED = Not performing backup, but scheduled to perform backup.
     */
    public enum State {
        ACTIVE,
        SCHEDULED,
        IDLE
    }

    /**
     * Updates the session state and logs the transition.
     * 
     * @param state
     * @return false if the session was already in the given state
     */
    @VisibleForTesting
    protected synchronized boolean setState(State state) {
        State priorState = this.state.currentState;

        // Should only HAVE to call 'setState' when state needs to actually change. So if
        // we find out you aren't really changing the state as you think, warn and ignore.
        if (state == priorState) {
            // The exception is passed only so the log carries a stack trace; it is never thrown.
            log.warn("{} state is already set. sessionState={}", state, this.state,
                    new IllegalStateException("Cannot transition from a state to itself"));
            return false;
        }
        // The active flag in stats is updated only on a real transition, because a same-state call
        // returns above.
        stats.setIsActive(state == State.ACTIVE);
        this.state.currentState = state;
        log.info("{} state set. priorState={} sessionState={}", state, priorState, this.state);
        return true;
    }

    public synchronized boolean isActive() {
        return state.currentState == State.ACTIVE;
    }

    public synchronized boolean isScheduled() {
        return state.currentState == State.SCHEDULED;
    }

    public synchronized boolean isIdle() {
        return state.currentState == State.IDLE;
    }

    public abstract DataSessionId getId();

    /**
     * Possible statuses for session
     */
    public enum Status {
        /**
         * The flag marks whether removing the status should trigger scheduling when the session is
         * idle; IN_RECOVERY and NETWORK_BLACKLISTED never do.
         */
        DESTINATION_NOT_READY(true),
        STOPPING(true),
        DESTINATION_OUT_OF_SPACE(true),
        IN_RECOVERY(false),
        BATTERY_BLOCKED(true),
        NETWORK_BLACKLISTED(false),
        NOT_LICENSED(true);

        private final boolean shouldScheduleOnRemoval;

        Status(boolean shouldScheduleOnRemoval) {
            this.shouldScheduleOnRemoval = shouldScheduleOnRemoval;
        }
    }

    /**
     * Add a status to the session.
     * 
     * @param status
     * @return true if the status was added to the session
     */
    public boolean addStatus(Status status) {
        Objects.requireNonNull(status, "Cannot add null status.");
        synchronized (this) {
            if (state.currentStatus.contains(status)) {
                log.warn("{} status already exists. sessionState={}", status, state,
                        new IllegalStateException("Cannot add a status that already exists"));
                return false;
            }
            boolean result = state.currentStatus.add(status);
            log.info("{} status added. sessionState={}", status, state);
            return result;
        }
    }

    /**
     * Remove a status from the session. If the status calls for it and the session is idle, the next processing
     * interval is scheduled.
     * 
     * @param status
     * @return true if the status was removed from the session successfully
     */
    public boolean removeStatus(Status status) {
        Objects.requireNonNull(status, "Cannot remove null status.");
        final boolean result;
        // Rescheduling needs to happen outside of the synchronization
        synchronized (this) {
            if (!state.currentStatus.contains(status)) {
                log.warn("{} status does not exist. sessionState={}", status, state,
                        new IllegalStateException("Cannot remove a status that does not exist"));
                return false;
            }
            result = state.currentStatus.remove(status);
            log.info("{} status removed. sessionState={}", status, state);
        }
        // isIdle and the scheduling call run after the lock is released, so the state can change
        // between the removal and this check.
        if (result && status.shouldScheduleOnRemoval && isIdle()) {
            scheduleNextProcessingInterval();
        }
        return result;
    }

    public synchronized boolean isBatteryBlocked() {
        return state.currentStatus.contains(Status.BATTERY_BLOCKED);
    }

    public synchronized boolean isDestinationReady() {
        return !state.currentStatus.contains(Status.DESTINATION_NOT_READY);
    }

    public synchronized boolean isDestinationOutOfSpace() {
        return state.currentStatus.contains(Status.DESTINATION_OUT_OF_SPACE);
    }

    public synchronized boolean isStopping() {
        return state.currentStatus.contains(Status.STOPPING);
    }

    public synchronized boolean isInRecovery() {
        return state.currentStatus.contains(Status.IN_RECOVERY);
    }

    public synchronized boolean isNetworkBlacklisted() {
        return state.currentStatus.contains(Status.NETWORK_BLACKLISTED);
    }

    public synchronized ImmutableSet<Status> getCurrentStatus() {
        // Returns a copy, so callers never see later status changes and cannot modify the live
        // set.
        return ImmutableSet.copyOf(state.currentStatus);
    }

    /**
     * Defines the state for the session.
     */
    protected static class SessionState {
        protected volatile State currentState; // IDLE, ACTIVE, SCHEDULED
        protected volatile EnumSet<Status> currentStatus; // used to determine particular subtypes of State
        protected volatile boolean backupRequested = false;

        public SessionState(Optional<State> state, Optional<EnumSet<Status>> status) {
            this.currentState = state.orElseGet(() -> State.IDLE);
            // A new session starts IDLE with DESTINATION_NOT_READY, and removing that status is
            // what can trigger its first scheduling.
            this.currentStatus = status.orElseGet(() -> EnumSet.of(Status.DESTINATION_NOT_READY));
        }

        @Override
        public String toString() {
            return "SessionState [currentState=" + currentState + ", currentStatus=[" + currentStatus + "]]";
        }
    }

    /**
     * Start the runner immediately.
     */
    public synchronized void startNow() {
        // The request flag is set even when scheduleAt refuses to schedule.
        state.backupRequested = true;
        scheduleAt(Time.getNowInMillis());
    }

    public synchronized boolean isPaused() {
        // Paused only while the resume timestamp is strictly in the future.
        return stats.getResumeTimestamp() > Time.getNowInMillis();
    }

    /**
     * Check to see if this session is a state that should be scheduled.
     * 
     * @return true if ok to schedule
     */
    boolean shouldSchedule() {
        if (!isReady()) {
            return false;
        }
        if (isBatteryBlocked()) {
            return false;
        }
        return true;
    }

    /**
     * Schedules the {@link #processingRunnable} at the indicated timestamp, unless the session should not be
     * scheduled or is already active.
     * 
     * @param executionTimestamp
     */
    synchronized void scheduleAt(long executionTimestamp) {
        // A session that may not run is forced to IDLE, which drops a SCHEDULED state without
        // cancelling its job.
        if (!shouldSchedule()) {
            ensureIdle();
            return;
        }

        // A running session is not rescheduled; the request is dropped.
        if (isActive()) {
            log.debug("Already ACTIVE, ignoring start request");
            return;
        }

        schedule(executionTimestamp);
    }

    void schedule(long executionTimestamp) {
        // Checked again because schedule is not synchronized and may be called without going
        // through scheduleAt.
        if (!shouldSchedule()) {
            setState(State.IDLE);
            return;
        }

        boolean didCancel = cancelScheduledJob();
        // Cancel fails only when the job has already started running, so a SCHEDULED session whose
        // job is under way is left alone rather than given a second job.
        if (isScheduled() && !didCancel) {
            log.warn("Unable to schedule file processing runnable. {}", this);
        } else {
            if (!isScheduled()) {
                setState(State.SCHEDULED);
            }
            stats.setNextBackupTimestamp(executionTimestamp);

            // A timestamp in the past gives a negative delay, which the executor treats as run at
            // once. For example, a timestamp of 5000 with now at 7000 gives -2000 and the job
            // starts immediately; startNow passes the current time, so its delay is zero or just
            // below.
            long delay = Math.min(MAX_DELAY, executionTimestamp - Time.getNowInMillis());
            log.debug("Scheduling file processing runnable. delay(ms)={}, {}", delay, this);
            if (!exec.isShutdown()) {
                scheduledJob = exec.schedule(processingRunnable, delay, TimeUnit.MILLISECONDS);
            } else {
                log.info("DataSession's executor is shutdown. {}", this);
            }
        }
    }

    /**
     * Attempt to cancel scheduled job.
     * 
     * @return true only if there was no scheduled job, or it was successfully cancelled, or it is already done.
     */
    private boolean cancelScheduledJob() {
        ScheduledFuture<?> job = scheduledJob;
        // cancel(false) never interrupts a running job; isDone still counts a job that finished
        // before the cancel attempt as cleared.
        return job == null || job.cancel(false) || job.isDone();
    }

    public void tearDown() {
        // STOPPING is added first; a repeated tearDown only logs a warning at this step.
        stop();

        log.info("Tearing down DataSession");
        ScheduledFuture<?> job = scheduledJob;
        if (job != null) {
            // Unlike the cancel in schedule, this one interrupts a job that is already running.
            job.cancel(true);
        }

        ensureIdle();
        exec.shutdownNow();
        try {
            // Waits at most ten seconds; on timeout or interruption teardown still returns
            // normally.
            boolean success = exec.awaitTermination(10, TimeUnit.SECONDS);
            if (!success) {
                log.warn("DataSession waiting for executor to shutdown took too long. {}", this);
            }
        } catch (InterruptedException e) {
            log.warn("DataSession failed when waiting for executor to shutdown. {}", this, e);
        }
    }

    private void stop() {
        addStatus(Status.STOPPING);
        if (isActive()) {
            stopRunner();
            if (isActive()) {
                log.error("Unable to cancel active session.");
            }
        }
    }

    private synchronized void ensureIdle() {
        if (!isIdle()) {
            setState(State.IDLE);
        }
    }

    /**
     * @return A runnable of the implementing session which contains the runnable's processing logic.
     */
    abstract Runnable getSessionRunnable();

    /**
     * Call the stop routine on the runner
     */
    abstract void stopRunner();

    /**
     * Signals the session to schedule for it's next processing interval.
     */
    abstract void scheduleNextProcessingInterval();

    /**
     * Ensure the session has the correct requirements to be scheduled.
     * 
     * @return true if all requirements are met
     */
    abstract boolean isReady();

    /**
     * Creates daemon threads named after the session class and the DataSessionId.
     */
    protected static class DataSessionThreadFactory implements ThreadFactory {
        private final String className;
        private final AtomicLong threadId = new AtomicLong(0);
        private final DataSessionId dataSessionId;

        public DataSessionThreadFactory(String className, DataSessionId dataSessionId) {
            this.className = className;
            this.dataSessionId = dataSessionId;
        }

        @Override
        public Thread newThread(Runnable r) {
            StringBuilder sb = new StringBuilder();
            sb.append(this.className);
            sb.append("-");
            // Numbers start at 0 for each factory, giving names such as "Foo-0-" followed by the
            // session id.
            sb.append(this.threadId.getAndIncrement());
            sb.append("-");
            sb.append(this.dataSessionId);

            Thread t = new Thread(r);
            t.setName(sb.toString());
            // Daemon threads do not keep the JVM alive at exit.
            t.setDaemon(true);
            return t;
        }
    }
}
