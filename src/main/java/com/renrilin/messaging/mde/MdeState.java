/*
 * Tracks one engine's run state, current task, start and stop times, and the timing of its work
 * rounds, with a static counter giving each instance a distinct internal name. Whether the engine
 * is running is kept apart from RunState in timeStopped: markStarting sets it to -1 and stop
 * writes the current time, so isRunning holds only between those two calls, and 0 means it never
 * started. markStarting, markStarted and markStopped advance RunState, with markStopped leaving
 * FAILURE in place. markRoundCompletion records the time between rounds and publishes a finished
 * Metrics snapshot once per capture period, which getMetrics returns.
 */
package com.renrilin.messaging.mde;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * <p>
 * This class encapsulates the state transitions of a MessageDistributionEngine.
 * </p>
 */
public class MdeState {
    private static final Logger log = LoggerFactory.getLogger(MdeState.class, "MDE::");

    public enum RunState {
        /**
         * Only STARTING and STARTED accept work; isStopped below treats CREATED, STOPPED and
         * FAILURE as stopped, leaving SHUTTING_DOWN in neither group.
         */
        CREATED(false),
        STARTING(true),
        STARTED(true),
        SHUTTING_DOWN(false),
        STOPPED(false),
        FAILURE(false);

        private final boolean acceptingWork;

        RunState(boolean acceptingWork) {
            this.acceptingWork = acceptingWork;
        }

        public boolean isAcceptingWork() {
            return acceptingWork;
        }
    }

    public enum EngineTask {
        WAITING_FOR_WORK,
        REPORTING,
        ROUTING,
        EXECUTING,
        HOUSE_KEEPING,
        STOPPED;
    }

    /**
     * Static, so ids are unique across all instances in the process; the first id handed out is 1.
     */
    private static final AtomicInteger messageDistributionEngineIdGen = new AtomicInteger(0);

    private final String internalName;

    private final String name;
    private final IClock clock;
    private final long timeBetweenMetricCapturesMs;
    /**
     * 0 until the first markStarting, -1 while running, otherwise the time stop was called.
     */
    private final AtomicLong timeStopped = new AtomicLong(0);
    private volatile RunState runState = RunState.CREATED;
    private volatile long timeOfLastCompletedRound;
    private volatile EngineTask engineTask = EngineTask.STOPPED;
    private volatile Metrics lastCapturedMetrics;
    private long lastMetricsCaptureTime;
    private long timeStarted;
    private Metrics metrics;

    MdeState(String name, IClock clock, long timeBetweenMetricCapturesMs) {
        this.name = name;
        // For name "Orders" on the third instance created this gives "MdeOrders3".
        internalName = "Mde" + name + messageDistributionEngineIdGen.incrementAndGet();
        this.clock = clock;
        this.timeBetweenMetricCapturesMs = timeBetweenMetricCapturesMs;
        // Both baselines start at construction, so the first round's duration and the first
        // capture period are measured from here.
        lastMetricsCaptureTime = timeOfLastCompletedRound = clock.currentTimeMillis();
        lastCapturedMetrics = new Metrics();
        metrics = new Metrics();
        log.info("{}->Created", internalName);
    }

    public EngineTask getEngineTask() {
        return engineTask;
    }

    void setEngineTask(EngineTask engineTask) {
        this.engineTask = engineTask;
    }

    public String getName() {
        return name;
    }

    public String getInternalName() {
        return internalName;
    }

    public RunState getRunState() {
        return runState;
    }

    public long getTimeStarted() {
        return timeStarted;
    }

    public long getTimeStopped() {
        return timeStopped.get();
    }

    public boolean isRunning() {
        return timeStopped.get() == -1;
    }

    void markStarting() {
        timeStopped.set(-1);
        setRunState(RunState.STARTING);
    }

    void markStarted() {
        setRunState(RunState.STARTED);
        timeStarted = clock.currentTimeMillis();
        log.info(Thread.currentThread().getName() + " is Running");
    }

    void markStopped() {
        setEngineTask(EngineTask.STOPPED);
        // A FAILURE state is kept so that a failed engine is not reported as cleanly stopped.
        if (runState != RunState.FAILURE)
            setRunState(RunState.STOPPED);
        log.info(Thread.currentThread().getName() + " is Shutdown");
    }

    void setRunState(RunState state) {
        this.runState = state;
    }

    boolean isStopped() {
        return RunState.CREATED == runState || RunState.STOPPED == runState || RunState.FAILURE == runState;
    }

    void stop() {
        timeStopped.set(clock.currentTimeMillis());
    }

    public boolean isAcceptingWork() {
        return runState.isAcceptingWork();
    }

    void markRoundCompletion() {
        long currentTimeMillis = clock.currentTimeMillis();
        // Duration since the previous round (or since construction for the first round) is added
        // to the Metrics being collected.
        long duration = currentTimeMillis - timeOfLastCompletedRound;
        timeOfLastCompletedRound = currentTimeMillis;
        metrics.addValue(duration);

        // If multiple metric capture periods have passed the first round of the
        // next period will be off, but that shouldn't be a problem.
        if (currentTimeMillis - lastMetricsCaptureTime >= timeBetweenMetricCapturesMs) {
            // The collecting Metrics is published as the snapshot and replaced by a fresh one, so
            // getMetrics returns a completed period that is no longer written to; e.g. with a 1000
            // ms period and a capture at 0, a round at 1200 swaps and moves the capture time to
            // 1200.
            lastCapturedMetrics = metrics;
            metrics = new Metrics();
            lastMetricsCaptureTime = currentTimeMillis;
        }
    }

    Metrics getMetrics() {
        return lastCapturedMetrics;
    }

    public long getTimeOfLastCompletedRound() {
        return timeOfLastCompletedRound;
    }
}
