/*
 * Builds and runs the message distribution engine. The constructor wires a shared clock, state,
 * work collector, queue manager, executors and one work group per MessageGroupType. start launches
 * a single daemon engine thread, and stop shuts down the queues, then the thread, then the
 * executors. Session queues feed the work collector. In each round the thread waits for work,
 * routes it to the work groups, submits units to the executors, removes queues marked for removal
 * and reports. start may run only once, and createMessageQueue only works while the state accepts
 * work.
 */
package com.renrilin.messaging.mde;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.messaging.ISession;
import com.renrilin.messaging.telemetry.MessageHandlingTelemeter;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

/**
 * The message distribution engine (MDE): one message queue per session, one thread that routes the queues' work to
 * the work groups (one per {@link MessageGroupType}, the rest to the "Default" group) and hands it to their executors'
 * workers, one unit per queue at a time, so each session's messages are handled in order.
 */
public class MessageDistributionEngine {

    private static final Logger log = LoggerFactory.getLogger(MessageDistributionEngine.class, "MDE::");

    /**
     * Given to MdeState as its metrics interval: one minute, or 60000 ms.
     */
    private static final long METRICS_INTERVAL_MS = TimeUnit.MINUTES.toMillis(1);

    private final MdeState mdeState;
    private final WorkToProcessCollector workToProcessCollector;
    private final MdeMessageQueueContext mdeMessageQueueContext;
    private final MdeMessageQueueManager mdeMessageQueueManager;
    private final WorkExecutorManager workExecutorManager;
    private final WorkGroupManager workGroupManager;
    private final WorkRouter workRouter;
    private final MdeStateReporter mdeStateReporter;
    private Thread thread;

    /**
     * @param name              the engine's name
     * @param maxWorkers        the number of workers of the default executor
     * @param lowWaterMark      bytes queued for a session at which its back pressure is released
     * @param highWaterMark     bytes queued for a session at which back pressure is applied
     * @param telemeter         gathers the engine's telemetry
     */
    public MessageDistributionEngine(String name, int maxWorkers, long lowWaterMark, long highWaterMark, MessageHandlingTelemeter telemeter) {
        // One clock instance is shared by the state, the queue context and the reporter, so the
        // times they record are comparable.
        IClock clock = IClock.SYSTEM;
        mdeState = new MdeState(name, clock, METRICS_INTERVAL_MS);
        String internalName = mdeState.getInternalName();
        workToProcessCollector = new WorkToProcessCollector(internalName);
        mdeMessageQueueContext = new MdeMessageQueueContext(workToProcessCollector, new UnitOfWorkFactory(), clock, telemeter, name);
        mdeMessageQueueManager = new MdeMessageQueueManager(mdeState, new MdeMessageQueueFactory(lowWaterMark, highWaterMark), telemeter);
        // The factory receives 60 seconds and a daemon thread factory, so worker threads never
        // keep the JVM alive by themselves.
        workExecutorManager = new WorkExecutorManager(new WorkExecutorFactory(60, TimeUnit.SECONDS, new ThreadFactoryBuilder().setDaemon(true)), telemeter, name);
        WorkExecutor defaultExecutor = workExecutorManager.createWorkExecutor("Default", internalName + "Default", maxWorkers, null);
        workGroupManager = new WorkGroupManager(defaultExecutor, telemeter, internalName);
        for (MessageGroupType type : MessageGroupType.values()) {
            // Each group's predicate accepts messages whose group type equals this constant. Every
            // group created here runs on the Default executor, so maxWorkers is shared by all of
            // them.
            workGroupManager.createWorkGroup(type.name(), maxWorkers, defaultExecutor, messageInfo -> messageInfo.getMessageGroupType() == type);
        }
        workRouter = new WorkRouter(workToProcessCollector, workGroupManager);
        mdeStateReporter = new MdeStateReporter(clock, mdeState, workToProcessCollector, mdeMessageQueueManager, workGroupManager, workExecutorManager);
    }

    public synchronized void start() {
        // Only a CREATED engine may start, so a second call, or a call after stop, throws. The
        // method is synchronized, so two callers cannot both pass this check.
        if (mdeState.getRunState() != MdeState.RunState.CREATED) {
            throw new MdeNotRunningException("The message distribution engine was already started.", mdeState.getRunState());
        }
        // The state becomes starting before the thread exists; run marks it started on the engine
        // thread itself.
        mdeState.markStarting();
        thread = new Thread(this::run, mdeState.getInternalName());
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Creates the message queue of a session; the back pressure listener hears true when the queue holds too many
     * bytes and false when it drained.
     */
    public MdeMessageQueue createMessageQueue(String name, ISession session, Consumer<Boolean> backPressureListener) {
        // Throws MdeNotRunningException, carrying the current run state, whenever the state is not
        // accepting work.
        if (!mdeState.isAcceptingWork()) {
            throw new MdeNotRunningException("The message distribution engine is not accepting work. name=" + name, mdeState.getRunState());
        }
        return mdeMessageQueueManager.createMessageQueue(name, session, mdeMessageQueueContext, backPressureListener);
    }

    public MdeState getMdeState() {
        return mdeState;
    }

    public Future<String> getInternalReport() {
        return mdeStateReporter.getInternalReport();
    }

    /**
     * Shuts every message queue down (their shutdown work runs), then stops the engine thread and the workers.
     */
    public void stop(long timeout, TimeUnit unit) throws InterruptedException {
        // Does nothing unless the state reports running.
        if (!mdeState.isRunning()) {
            return;
        }
        mdeState.setRunState(MdeState.RunState.SHUTTING_DOWN);
        // The queues shut down before mdeState.stop, so the engine thread is still looping and can
        // route and run their shutdown work.
        mdeMessageQueueManager.shutdownQueues(timeout, unit);
        mdeState.stop();
        // Wakes the thread if it is blocked in waitForWork, so it rechecks the state and can leave
        // the loop.
        workToProcessCollector.notifyMoreWork();
        // The same timeout is used three times: for the queues, for the join and for the
        // executors. With 5 seconds, stop can take about 15 seconds. join returns quietly if the
        // thread is still alive.
        thread.join(unit.toMillis(timeout));
        workExecutorManager.shutdown(timeout, unit, true);
    }

    private void run() {
        // Registers this thread as the MDE thread before any work is handled.
        MdeThreadChecker.setMDEThread();
        mdeState.markStarted();
        try {
            while (mdeState.isRunning()) {
                mdeState.setEngineTask(MdeState.EngineTask.WAITING_FOR_WORK);
                workToProcessCollector.waitForWork();
                // Cleared before routing, not after, so a notification raised while this round
                // routes is kept for the next wait.
                workToProcessCollector.clearMoreWorkNotifications();
                mdeState.setEngineTask(MdeState.EngineTask.ROUTING);
                workRouter.routeCollectedWork();
                mdeState.setEngineTask(MdeState.EngineTask.EXECUTING);
                executeRoutedWork();
                mdeState.setEngineTask(MdeState.EngineTask.HOUSE_KEEPING);
                // Queues are removed only here, on the engine thread, after the round's work has
                // been handed out.
                mdeMessageQueueContext.drainMessageQueuesMarkedForRemovalTo(mdeMessageQueueManager::removeMessageQueue);
                mdeState.setEngineTask(MdeState.EngineTask.REPORTING);
                mdeStateReporter.dumpInternalReportIfTime();
                mdeState.markRoundCompletion();
            }
        } catch (RuntimeException | Error e) {
            mdeState.setRunState(MdeState.RunState.FAILURE);
            mdeState.stop();
            log.error("{}->Failed.", mdeState.getInternalName(), e);
        } finally {
            // Runs on every exit, normal or failed, so the state always ends up stopped.
            mdeState.markStopped();
        }
    }

    /**
     * Hands the routed work to the executors: the group whose next queue waited longest first, each group up to its
     * thread limit and while its executor has room.
     */
    private void executeRoutedWork() {
        List<WorkGroup> workGroups = new ArrayList<>();
        workGroupManager.forEachWorkGroup(workGroups::add);
        // Sorted ascending by the last completion time of each group's next queue, so the group
        // whose queue waited longest gets executor room first. For example, a group at time 1000
        // goes before one at 5000.
        workGroups.sort(Comparator.comparingLong(WorkGroup::getLastTimeWorkCompletedForNextUnitOfWorkMessageQueue));
        for (WorkGroup workGroup : workGroups) {
            WorkExecutor workExecutor = workGroup.getWorkExecutor();
            UnitOfWork unitOfWork;
            // Capacity is checked before a unit is taken, so no unit is pulled from a group while
            // the executor's queue has no room.
            while (workExecutor.getExecutorService().getQueue().remainingCapacity() > 0
                    && (unitOfWork = workGroup.getNextUnitOfWork()) != null) {
                // The group records the unit before it is submitted, so its thread-limit count
                // already includes the unit when a worker starts it.
                workGroup.unitOfWorkSubmitted(unitOfWork);
                workExecutor.executeWork(unitOfWork);
            }
        }
    }
}
