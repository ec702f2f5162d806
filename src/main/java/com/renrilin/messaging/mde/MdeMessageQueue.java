package com.renrilin.messaging.mde;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.messaging.ISession;
import com.renrilin.messaging.MessageDiscardedException;
import com.renrilin.messaging.MessagingClosedException;

import java.nio.channels.ClosedSelectorException;
import java.util.ArrayDeque;
import java.util.Objects;
import java.util.Queue;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

/**
 * <p>This queue contains information for the MDE to know what work needs to be processed for a given session.  It can also hold information
 * that is necessary for proper state in the MDE for a given session.</p>
 * <p>The MDE engine itself will cycle through all queues and ask them if they have work.  If so, then their is something to be processed.  If
 * the session itself is shutting down then regardless of any messages sitting in the message queue, a shutdown message will be added.  This will inform the MDE
 * engine that it needs to shutdown the given session.</p>
 * <p>It is also important to know the state of the session.  If work is still being processed then it will still be returned.</p>
 *
 */
public class MdeMessageQueue {
    private static final Logger log = LoggerFactory.getLogger(MdeMessageQueue.class, "MDE::");

    /**
     * Shared by every queue in the process, so the first queue created gets id 1.
     */
    private final static AtomicLong messageQueueIdGenerator = new AtomicLong(0);

    /**
     * Represents the various possible states that the message queue can be in
     *
     */
    public enum State {
        /**
         * This state is set right after the constructor is called for the queue. It is not currently in a state to accept work.
         */
        CREATED(false, false),

        /**
         * When this state is set then this message queue can be in the state of running "normal" work.
         */
        STARTING(true, true),

        /**
         * When this state is set then this message queue can be in the state of running "normal" work.
         */
        RUNNING(true, true),

        /**
         * This state will handle control messages to shutdown the queue. It will not accept normal messages.
         */
        SHUTTING_DOWN(true, false),

        /**
         * This message signifies that the engine has acknowledged the shutdown message. This value means that when all remaining work is
         * handled it is safe to get rid of this message queue.
         */
        SHUTDOWN(false, false),

        /**
         * Set when the MDE itself has closed.  Represents a fully closed Message Queue.
         */
        CLOSED(false, false);

        /**
         * Running means getNextUnitOfWork hands out work. Accepting work means addMessage is
         * allowed. SHUTTING_DOWN stays running so the queued shutdown unit can still be pulled.
         */
        private final boolean running;
        private final boolean acceptingWork;

        State(final boolean running, final boolean acceptingWork) {
            this.running = running;
            this.acceptingWork = acceptingWork;
        }

        public boolean isRunning() {
            return running;
        }

        public boolean isAcceptingWork() {
            return acceptingWork;
        }
    }

    // Instance variables
    private final Queue<UnitOfWork> queue = new ArrayDeque<UnitOfWork>(100);
    private final long messageQueueId;
    private final String name;
    private final String internalName;
    private final MdeMessageQueueContext mdeMessageQueueContext;
    private final ISession session;
    private final UnitOfWorkContext unitOfWorkContext;
    /**
     * Guards the deque, state, currentUnitOfWork, failedStateReason and totalMessagesAdded. The
     * ArrayDeque is not thread safe on its own.
     */
    private final ReentrantLock queueLock;
    private final BackPressure backPressure;
    /**
     * Producers waiting on back pressure in addMessage await this condition. Awaiting it releases
     * the queue lock for the duration of the wait.
     */
    private final Condition backPressureReleaseCondition;
    private long totalMessagesAdded;
    private State state = State.CREATED;
    private Throwable failedStateReason;
    private final MdeMaintainedWorkStateForMessageQueue mdeMaintainedWorkStateForMessageQueue;
    /**
     * Non-null while a pulled unit is being processed. At most one unit is in process per queue.
     */
    private UnitOfWork currentUnitOfWork;

    MdeMessageQueue(String name, String internalName, MdeMessageQueueContext mdeMessageQueueContext, ISession session, BackPressure backPressure) {
        this.name = name;
        this.internalName = internalName;
        this.mdeMessageQueueContext = mdeMessageQueueContext;
        this.session = session;
        this.queueLock = new ReentrantLock();
        this.backPressure = Objects.requireNonNull(backPressure, "BackPressure is required");
        // Generate an id for this message queue which can be used for tracking purposes
        messageQueueId = messageQueueIdGenerator.incrementAndGet();
        mdeMaintainedWorkStateForMessageQueue = new MdeMaintainedWorkStateForMessageQueue(mdeMessageQueueContext.getClock().currentTimeMillis());
        unitOfWorkContext = new UnitOfWorkContext(this.mdeMessageQueueContext, this, mdeMessageQueueContext.getTelemetry());
        // The condition must come from the same lock addMessage holds when it awaits, or await and
        // signalAll would throw.
        backPressureReleaseCondition = queueLock.newCondition();
    }

    /**
     * Creates a message queue with the given lock and unit of work context.
     */
    MdeMessageQueue(String name, String internalName, MdeMessageQueueContext mdeMessageQueueContext, ISession session, ReentrantLock queueLock, BackPressure backPressure, UnitOfWorkContext unitOfWorkContext) {
        this.name = name;
        this.internalName = internalName;
        this.mdeMessageQueueContext = mdeMessageQueueContext;
        this.session = session;
        this.queueLock = queueLock;
        this.backPressure = backPressure;
        this.unitOfWorkContext = unitOfWorkContext;
        // Generate an id for this message queue which can be used for tracking purposes
        messageQueueId = messageQueueIdGenerator.incrementAndGet();
        mdeMaintainedWorkStateForMessageQueue = new MdeMaintainedWorkStateForMessageQueue(mdeMessageQueueContext.getClock().currentTimeMillis());
        backPressureReleaseCondition = this.queueLock.newCondition();
    }

    public String getName() {
        return name;
    }

    /**
     * Gets the internal name for this message queue - used internally in the MDE
     *
     * @return the internal name
     */
    public String getInternalName() {
        return internalName;
    }

    /**
     * Gets the unique queue id for this message queue
     *
     * @return the unique queue id
     */
    public long getMessageQueueId() {
        return messageQueueId;
    }

    /**
     * Gets the session associated with this message queue
     *
     * @return the session associated with this message queue
     */
    public ISession getSession() {
        return session;
    }

    /**
     * Get the current message count and data size for this message queue
     *
     * @return the current message count and data size for this message queue
     */
    public MessageCounts getMessageCounts() {
        queueLock.lock();
        try {
            final int totalCount = queue.size();
            // The count includes startup and shutdown units, while the size only counts message
            // bytes, so a count of 1 with size 0 is possible.
            final long totalSize = backPressure.getTotalMessageDataSize();
            return new MessageCounts(totalCount, totalSize);
        } finally {
            queueLock.unlock();
        }
    }

    /**
     * Returns true if this queue has work, false otherwise
     *
     * @return true if this queue has work, false otherwise
     */
    public boolean hasWork() {
        queueLock.lock();
        try {
            // A unit that has been pulled but not completed still counts as work even when the
            // deque is empty.
            return currentUnitOfWork != null || !queue.isEmpty();
        } finally {
            queueLock.unlock();
        }
    }

    /**
     * Starts the MDE engine for this message queue
     */
    public void start() {
        queueLock.lock();
        try {
            // Only a fresh queue may start. Repeated calls are logged and ignored.
            if (state != State.CREATED) {
                log.warn("Attempt to start MDE when it was not in a valid state.  State: " + state);
                return;
            }
            state = State.STARTING;
            // Release back pressure when entering the running state so that the session can start up
            backPressure.releaseBackPressure(backPressureReleaseCondition);
            log.debug("{}->Q{}:Starting Work Queue For: {}", internalName, messageQueueId, session);
            // Create and add unit of work to start up this queue. Adds directly to the queue even though this can exceed the back pressure
            // settings temporarily
            StartupWork startupWork = mdeMessageQueueContext.getUnitOfWorkFactory().createStartupWork(unitOfWorkContext);
            // Bypasses messageAdded, so the startup unit adds nothing to the byte total.
            addUnitOfWorkToQueue(startupWork);
            // Notify only after the unit is in the deque, so the MDE never visits this queue and
            // finds it empty.
            mdeMessageQueueContext.notifyMoreWork(this);
        } finally {
            queueLock.unlock();
        }
    }

    /**
     * This method finishes a start into the RUNNING state.
     */
    private void finishStart() {
        queueLock.lock();
        try {
            // Reached only when a StartupWork completes, through workComplete on the MDE thread.
            if (state == State.STARTING) {
                state = State.RUNNING;
                log.debug("{}->Q{}:Work Queue Started For: {}", internalName, messageQueueId, session);
            } else if (state != State.SHUTTING_DOWN) {
                // Log that we encountered an unexpected state. It should be possible to shut down even if the queue has not started up.
                log.info("{}->Q{}:Encountered unexpected state while transitioning to a running state.  Expected: {} but was: {}", internalName, messageQueueId, State.STARTING, state);
            }
        } finally {
            queueLock.unlock();
        }
    }

    /**
     * This method can block if the back pressure limitations have been exceeded and the back pressure option is configured to wait.
     *
     * @param messageInfo          the message to add
     * @param backPressureOptions  the method of handling a back pressure situation
     * @return true if the message was successfully added, false otherwise
     * @throws MessageDiscardedException if back pressure options cause this message to be discarded
     * @throws MessagingClosedException  if this queue is already shut down or in the process of shutting down
     */
    public boolean addMessage(MessageInfo messageInfo, BackPressureOptions backPressureOptions) throws MessageDiscardedException, MessagingClosedException {
        queueLock.lock();
        try {
            // This will verify that we are in a state that can accept work
            // If you are in a "failed" state then it will throw that specific exception so the caller knows exactly what happened
            verifyInAStateThatIsAcceptingMessages();
            // A null option makes the switch throw NullPointerException, so callers must always
            // pass one.
            switch (backPressureOptions) {
                case WAIT:
                    // No back pressure is allowed, wait until back pressure has been relieved
                    while (backPressure.isBackPressureApplied()) {
                        // An interrupt does not end the wait. The flag is cleared and the loop
                        // waits again, so only a release or a state change lets the caller out.
                        try {
                            // Wait until back pressure has been relieved
                            log.trace("{}->Q{}:Waiting for back pressure relief for: {}", internalName, messageQueueId, session);
                            // Removals and releases can run on other threads while this one waits.
                            backPressureReleaseCondition.await();
                            // The state re-check below throws if shutdown or destroy ran
                            // meanwhile. Destroy sets CLOSED before releasing, so the waiters it
                            // wakes fail here instead of adding.
                            log.trace("{}->Q{}:No longer waiting for back pressure relief for: {}", internalName, messageQueueId, session);
                        } catch (InterruptedException e) {
                            // Discard the interrupt
                            Thread.interrupted();
                        }
                        // Verify the state of the queue again. Since we left the monitor during the await we need to check that we are still in a state
                        // that is accepting work
                        // This will verify that we are in a state that can accept work
                        // If you are in a "failed" state then it will throw that specific exception so the caller knows exactly what happened
                        verifyInAStateThatIsAcceptingMessages();
                    }
                    break;
                case DISCARD_WITH_EXCEPTION:
                    // Nothing is queued. The exception carries the rejected message's byte size.
                    if (backPressure.isBackPressureApplied()) {
                        // No back pressure is allowed, throw an exception to notify the caller. Message is automatically discarded since it will go
                        // out of scope.
                        throw new MessageDiscardedException(messageInfo.getSizeOfMessageInBytes());
                    }
                    break;
                case DISCARD_SILENTLY:
                    // Returning false is the only sign to the caller that the message was dropped.
                    if (backPressure.isBackPressureApplied()) {
                        // Discard message without throwing an exception
                        return false;
                    }
                    // Else continue as normal
                    break;
                default:
                    // We do nothing and just add the message
            }
            // The check above is advisory: once past it, a message is added even if it pushes the
            // total far above the high mark. Re-entering queueLock is allowed because it is
            // reentrant, and the state is verified once more.
            addMessage(messageInfo);
            return true;
        } finally {
            queueLock.unlock();
        }
    }

    /**
     * Adds a message to the queue
     *
     * @param message the message
     */
    public void addMessage(MessageInfo message) throws MessagingClosedException {
        queueLock.lock();
        try {
            // This will verify that we are in a state that can accept work
            // If you are in a "failed" state then it will throw that specific exception so the caller knows exactly what happened
            verifyInAStateThatIsAcceptingMessages();
            // State is verified before the unit is created, so a closed queue never builds
            // MessageWork.
            MessageWork messageWork = mdeMessageQueueContext.getUnitOfWorkFactory().createMessageWork(unitOfWorkContext, message);
            addMessageWorkToQueue(messageWork);
        } finally {
            queueLock.unlock();
        }
    }

    /**
     * This performs the logic for adding the work to the queue for processing. It does not perform state checks so it should only be called if one is
     * already done.
     *
     * @param messageWork work containing the message info
     */
    private void addMessageWorkToQueue(MessageWork messageWork) {
        log.trace("{}->Q{}:Message Added. Message Work: {}", internalName, messageQueueId, messageWork);
        // Bytes are counted before enqueueing. This may cross the high mark and call the listener
        // while queueLock is held.
        backPressure.messageAdded(messageWork.getMessageInfo());
        addUnitOfWorkToQueue(messageWork);
        // Notify after the unit is queued so the MDE sees it when it visits.
        mdeMessageQueueContext.notifyMoreWork(this);
    }

    /**
     * Adds a unit of work to the normal processing queue. This method assumes that the back pressure and states have been handled. This is meant to be
     * a low level method to add directly to the queue.
     *
     * @param unitOfWork the unit of work item
     */
    private void addUnitOfWorkToQueue(UnitOfWork unitOfWork) {
        // Startup, message and shutdown units share one deque in arrival order, so a shutdown unit
        // runs only after the messages queued before it.
        queue.add(unitOfWork);
        // Counts every unit ever added, including startup and shutdown, and is never decremented.
        // The report shows it as Accepted.
        totalMessagesAdded++; // prepare it for reporting
    }

    /**
     * This performs the checks to verify that this queue is in a state that will accept work. If it is not in a state that will accept work then an
     * exception will be thrown. This method assumes that the queue lock is already held before this operation is performed.
     *
     * @throws MessagingClosedException thrown when this queue is no longer in a state that can accept work
     */
    private void verifyInAStateThatIsAcceptingMessages() throws MessagingClosedException {
        // Failure is checked first so callers get the original cause, since fail also moves the
        // state to SHUTDOWN.
        if (failedStateReason != null) {
            String failureReason = failedStateReason.getMessage();
            throw new MessagingClosedException("Message queue is in a failed state due to: " + failureReason, failedStateReason);
        }
        if (!state.isAcceptingWork()) {
            throw new MessagingClosedException("The message distribution engine is in a state that is not accepting work.  State: " + state);
        }
    }

    /**
     * This method will get the MDE maintained state. Should Only be Accessed in the MDE Thread.
     *
     * @return the queue state maintained by the mde
     */
    MdeMaintainedWorkStateForMessageQueue getMdeMaintainedWorkStateForMessageQueue() {
        // This is accessed from the MDE thread in order to perform fast access to the MDE state without having to enter the queue lock since this value
        // is only accessed by the MDE.  For more information please see the JavaDoc in MdeMaintainedWorkStateForMessageQueue
        MdeThreadChecker.verifyMDEThread();
        return mdeMaintainedWorkStateForMessageQueue;
    }

    /**
     * <p>This method will get the next unit of work.  By pulling the next item off of the queue, it is signalled to the MDE that the returned work
     * is currently being handled.</p>
     *
     * <p>Should only be called from the MDE main thread.</p>
     *
     * @return the unit of work
     */
    UnitOfWork getNextUnitOfWork() {
        MdeThreadChecker.verifyMDEThread();
        queueLock.lock();
        try {
            // When the state is not running (CREATED, SHUTDOWN, CLOSED), nothing is pulled and the
            // current unit is returned as is.
            if (state.isRunning()) {
                // Careful to verify that you do not cause a logic error in state consistency
                // You can only get a new unit of work if there is no work in process
                if (isWorkInProgress()) {
                    throw new IllegalStateException("Attempt to get next unit of work while a unit of work was already in process");
                }
                // Null when the queue has failed or the deque is empty.
                currentUnitOfWork = resolveNextUnitOfWork();
            }
        } finally {
            queueLock.unlock();
        }
        // Every assignment to currentUnitOfWork in this class runs on the MDE thread, so this read
        // after unlocking sees this thread's own writes.
        return currentUnitOfWork;
    }

    /**
     * This method determines the next unit of work and updates internal state as necessary.  This method assumes that the caller has
     * already entered the queue lock.
     *
     * @return unit of work, null if no work to process
     */
    private UnitOfWork resolveNextUnitOfWork() {
        // After a failure nothing more is handed out, and queued units stay in the deque.
        if (failedStateReason != null) {
            return null;
        }
        // There are two scenarios in which nothing will be released:
        // 1 - If this message is in a state that does not allow processing
        // 2 - There is no more work to do at this point
        final UnitOfWork unitOfWork = queue.poll();
        if (unitOfWork == null) {
            return null;
        }
        // If it is message work then its size no longer counts towards the back pressure
        if (unitOfWork instanceof MessageWork) {
            MessageWork messageWork = (MessageWork) unitOfWork;
            // Bytes leave the total when a unit is pulled, not when it finishes, so pressure can
            // lift while that message is still being handled. The release signals waiters using
            // the queue lock held here.
            backPressure.messageRemoved(messageWork.getMessageInfo(), backPressureReleaseCondition);
        }
        // Populate the client data for this unit of work as it is now being processed
        unitOfWork.setLastTimeWorkCompletedForMessageQueue(mdeMaintainedWorkStateForMessageQueue.getLastTimeWorkCompleted());
        unitOfWork.setMdeMessageQueuePullTime(mdeMessageQueueContext.getClock().currentTimeMillis());
        return unitOfWork;
    }

    /**
     * This method should only be called from the main MDE thread.  It will finalize work for this queue.  The work will already have been
     * marked as completed.
     *
     * @param completedUnitOfWork the unit of work to finish
     */
    void workComplete(UnitOfWork completedUnitOfWork) {
        // Identity comparison below: only the exact instance handed out by getNextUnitOfWork
        // completes normally.
        MdeThreadChecker.verifyMDEThread();
        // If the current work does not match the completed work then we have a problem since we only know about polled work
        if (currentUnitOfWork != completedUnitOfWork) {
            // If the queue has been shut down then finish
            if (currentUnitOfWork instanceof ShutdownWork) {
                // A differing completion while a shutdown unit is current ends the queue instead
                // of failing it.
                finishShutdown();
            } else {
                failWithUnitOfWorkMismatch(completedUnitOfWork);
            }
            return;
        }
        // If the result was null then we have a bad state - something went wrong in the application
        WorkResult workResult = completedUnitOfWork.getResult();
        if (workResult == null) {
            IllegalStateException illegalStateException = new IllegalStateException("Work Result Must Not Be Null");
            fail(illegalStateException);
            return;
        }
        // If there was a shutdown queue failure then gracefully fail the queue while at the same time reporting the failure
        if (WorkResult.FAILED_SHUTDOWN_QUEUE.equals(workResult)) {
            // fail rejects a null cause, so a FAILED_SHUTDOWN_QUEUE result must carry its failure.
            fail(completedUnitOfWork.getFailure());
            return;
        }
        // Mark the work as completed so that we can keep track of the aggregate time for processing (MDE maintained work state knows what is the
        // last completed work because it was pushed via work complete which happens in the MDE thread)
        mdeMaintainedWorkStateForMessageQueue.markWorkCompleted(completedUnitOfWork.getEndTime());
        // Finish working on this queue
        clearCurrentUnitOfWork();
        // The current unit is already cleared, so after finishStart the next getNextUnitOfWork
        // call may pull again.
        if (completedUnitOfWork instanceof ShutdownWork) {
            finishShutdown();
        } else if (completedUnitOfWork instanceof StartupWork) {
            finishStart();
        }
    }

    /**
     * This method handles a completed unit of work which does not match the submitted unit of work.  It sets the failure state for
     * this message queue.
     *
     * @param completedUnitOfWork the completed unit of work that did not match the submitted one
     */
    private void failWithUnitOfWorkMismatch(UnitOfWork completedUnitOfWork) {
        final String message = "Completed Work Does Not Match Submitted Work.  This should never happen. Submitted Work: " + currentUnitOfWork + ",  Completed Work: " + completedUnitOfWork;
        IllegalStateException failureStateException = new IllegalStateException(message);
        fail(failureStateException);
    }

    /**
     * Transitions to a SHUTDOWN state and marks this queue for removal.
     * Notice that this should only be called when processing actually stops.  Do not call this when you are still trying to notify outside
     * threads of the shutdown.
     */
    private void finishShutdown() {
        // Called from workComplete and fail, both on the MDE thread, which keeps the context's
        // unsynchronized removal list on that one thread.
        queueLock.lock();
        try {
            // Transition to a shutdown state
            state = State.SHUTDOWN;
            // Notify the MDE that this message queue should be removed
            mdeMessageQueueContext.markMessageQueueForRemoval(this);
        } finally {
            queueLock.unlock();
        }
    }

    /**
     * This method will mark this message queue as "ready-to-shutdown" during the MDE thread's next control message queue processing.
     */
    public void shutdown() {
        queueLock.lock();
        try {
            // Returns early in SHUTTING_DOWN and CLOSED. From any other state, including CREATED,
            // a shutdown unit is queued.
            if (State.SHUTTING_DOWN == state || State.CLOSED == state) {
                // We are already in the middle of shutting down or we already have shut down - return immediately and do nothing since
                // the shutdown process has already occurred or is occurring
                return;
            }
            log.debug("{}->Q{}:Shutting Down Work Queue For: {}", internalName, messageQueueId, session);
            // The state changes before the unit is queued, so later addMessage calls fail while
            // the shutdown unit waits behind earlier messages.
            setStateIfNotClosed(State.SHUTTING_DOWN);
            // Create and add unit of work to shut down this queue. Adds directly to the queue even though this can exceed the back pressure
            // settings temporarily
            ShutdownWork shutdownWork = mdeMessageQueueContext.getUnitOfWorkFactory().createShutdownWork(unitOfWorkContext);
            // Bypasses both the back pressure and the state checks.
            addUnitOfWorkToQueue(shutdownWork);
            mdeMessageQueueContext.notifyMoreWork(this);
        } finally {
            queueLock.unlock();
        }
    }

    /**
     * Gets the current state of the message queue
     *
     * @return the current state of the message queue
     */
    public State getState() {
        queueLock.lock();
        try {
            return state;
        } finally {
            queueLock.unlock();
        }
    }

    /**
     * <p>Sets the state to closed, clears current working, clears the queue, and potentially triggers other events
     * that need need to take place when shutting down the queue.  This method should only be called from the MDE main
     * thread.  It should not wait for outstanding messages to be processed.</p>
     *
     * <p>Really should only be used during an MDE shutdown.</p>
     */
    void destroy() {
        MdeThreadChecker.verifyMDEThread();
        queueLock.lock();
        try {
            // CLOSED comes first: it clears the current unit, and producers woken by the release
            // below fail their state re-check instead of adding.
            setStateIfNotClosed(State.CLOSED);
            // Release back pressure on the way out so that no cleanup processing is blocked
            try {
                // Any exception from the release is caught so the deque is still cleared.
                backPressure.releaseBackPressure(backPressureReleaseCondition);
            } catch (ClosedSelectorException cse) {
                // No apparent way to check this before it happens so swallow it and move on
                log.debug("Unable to release back pressure for '{}' due to selector engine being closed.", name);
            } catch (Exception e) {
                log.warn("Unable to release back pressure for '{}'.", name, e);
            }
            // Clear out the queue since it is closed
            queue.clear();
            log.debug("{}->Q{}:Work Queue Shutdown Complete For: {}", internalName, messageQueueId, session);
        } finally {
            queueLock.unlock();
        }
    }

    /**
     * This method will set the state entry if this state entry is not already in the closed state.  Once a queue has been closed, we
     * should no longer be doing any actions on it.  This includes changing state.
     *
     * @param newState the new state to set
     */
    private void setStateIfNotClosed(State newState) {
        queueLock.lock();
        try {
            final State existingState = state;
            // CLOSED is terminal for this method, and later calls leave it unchanged.
            if (State.CLOSED == existingState) {
                return;
            }
            state = newState;
            if (State.CLOSED == newState) {
                // If we are closing then clear all current unit of work
                clearCurrentUnitOfWork();
            }
        } finally {
            queueLock.unlock();
        }
    }

    /**
     * Determines if an unit of work is in process for the current message queue.  This can only be called when the queue lock is held.
     *
     * @return true if there is an unit of work in process for the current message queue
     */
    private boolean isWorkInProgress() {
        return currentUnitOfWork != null;
    }

    /**
     * This should be called any time new work is being or need be processed.  It sets the current work to null.  The reason this method is provided
     * is so that any assumptions about when we are in work can be handled in a well-known centralized location.
     * <p>The queue lock should be held before this call is made.</p>
     */
    private void clearCurrentUnitOfWork() {
        currentUnitOfWork = null;
    }

    /**
     * <p>This puts the queue in a failed state.  This will prevent the queue from receiving work.  It will eventually cause the queue
     * to be closed/destroyed.</p>
     *
     * <p>The cause which specifically caused the failure must be passed in.</p>
     *
     * @param cause the specific cause for the failure.
     */
    private void fail(Throwable cause) {
        queueLock.lock();
        try {
            // Generally we are in the middle of handling two failures at once.
            // The first condition is the failure that caused us to close the given queue
            // The second condition is the exception that was thrown from invoking the shutdown method.
            // We should vote for the first failure being lead to the failure state and be thrown back to the sender.
            // We should log the second failure.
            // First, stop processing on current work and clear any current work, the work itself will be handled by the
            // shutdown work unit.
            clearCurrentUnitOfWork();
            // Set before running the shutdown work, so concurrent adds now throw with this cause
            // and resolveNextUnitOfWork hands out nothing. A null cause throws
            // NullPointerException.
            failedStateReason = Objects.requireNonNull(cause, "Cause Was Null");
            ShutdownWork shutdownWork = mdeMessageQueueContext.getUnitOfWorkFactory().createShutdownWork(unitOfWorkContext);
            try {
                // Shutdown work runs inline on the calling thread with queueLock held. Its
                // exception is only logged, so the first cause stays the failure reason and
                // finishShutdown still runs.
                shutdownWork.handleWork(session);
            } catch (Exception e) {
                log.warn("Failure during handling of shutdown work due to another failure. " +
                                "Shutdown Failure: {}.  Original Cause: {}",
                        String.valueOf(e), String.valueOf(cause), e);
            }
            finishShutdown();
        } finally {
            queueLock.unlock();
        }
    }

    /**
     * Gets the failure reason if the queue has failed by some reason
     *
     * @return the failure reason
     */
    Throwable getFailedStateReason() {
        queueLock.lock();
        try {
            return failedStateReason;
        } finally {
            queueLock.unlock();
        }
    }

    /**
     * This method populates the string buffer with contents that can reconstruct information about this message queue.
     *
     * @param stringBuilder the string builder to populate
     */
    void populateInternalReport(StringBuilder stringBuilder) {
        queueLock.lock();
        try {
            stringBuilder.append("\n-----").append(name).append("-----");
            stringBuilder.append("\n  State: ").append(state);
            stringBuilder.append("\n  Size: ").append(backPressure.getTotalMessageDataSize());
            stringBuilder.append("\n  Current: ").append(queue.size());
            stringBuilder.append("\n  Accepted: ").append(totalMessagesAdded);
            // getHoldCount counts only this thread's holds, so it is at least 1 here and higher if
            // the caller already held the lock.
            stringBuilder.append("\n  Locks Held: ").append(queueLock.getHoldCount());
            if (isWorkInProgress()) {
                stringBuilder.append("\n  Work In Process:");
                stringBuilder.append("\n    Work: ");
                if (currentUnitOfWork instanceof MessageWork && ((MessageWork) currentUnitOfWork).getMessageInfo() != null) {
                    MessageWork messageWork = (MessageWork) currentUnitOfWork;
                    stringBuilder.append(ReportUtility.formatMessageInfo(messageWork.getMessageInfo()));
                } else {
                    stringBuilder.append(currentUnitOfWork.getClass().getName());
                }
                stringBuilder.append("\n    Time: ");
                // A start time of 0 means the unit was pulled but processing has not begun.
                if (currentUnitOfWork.getStartTime() == 0) {
                    stringBuilder.append("Processing Not Started");
                } else {
                    stringBuilder.append(ReportUtility.formatDuration(mdeMessageQueueContext.getClock().currentTimeMillis() - currentUnitOfWork.getStartTime()));
                }
            } else {
                stringBuilder.append("\n  No Work In Process");
            }
        } finally {
            queueLock.unlock();
        }
    }

    /**
     * Represents information about the messages in this queue.
     *
     */
    public static class MessageCounts {
        /**
         * Snapshot taken under queueLock. In this package byte totals only change under that lock,
         * so count and size agree.
         */
        private int totalCount;
        private long totalSize;
        MessageCounts(int totalCount, long totalSize) {
            this.totalCount = totalCount;
            this.totalSize = totalSize;
        }
        public int getTotalCount() {
            return totalCount;
        }
        public long getTotalSize() {
            return totalSize;
        }
    }
}
