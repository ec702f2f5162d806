/*
 * Tracks one group's pending units of work and how many of its units are running, capping that
 * number at a thread limit. Units follow a fixed order: addUnitOfWork queues a unit and stamps it
 * with this group, getNextUnitOfWork peeks at the next one only while the running count is below
 * the limit, unitOfWorkSubmitted counts it as running and removes it, and decrementAssignedThread
 * frees its slot once it completes.
 */
package com.renrilin.messaging.mde;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.google.common.base.Preconditions;

import java.util.function.Predicate;

class WorkGroup {

    private final static Logger log = LoggerFactory.getLogger(WorkGroup.class, "MDE::");

    private final String name;
    private final Predicate<MessageInfo> isWorkInGroupPredicate;
    private final UnitOfWorkQueue unitOfWorkQueue;
    private final String internalName;

    private volatile int totalInProcess;
    private WorkExecutor workExecutor;
    private volatile int threadLimit;
    private long totalSubmitted;

    WorkGroup(String name, String internalName, WorkExecutor workExecutor,
            Predicate<MessageInfo> isWorkInGroupPredicate, int threadLimit) {
        this.name = name;
        this.internalName = internalName;
        this.workExecutor = workExecutor;
        this.isWorkInGroupPredicate = isWorkInGroupPredicate;
        this.threadLimit = threadLimit;

        unitOfWorkQueue = new UnitOfWorkQueue();
    }

    WorkExecutor getWorkExecutor() {
        return workExecutor;
    }

    int getThreadLimit() {
        return threadLimit;
    }

    /**
     * The new limit must not exceed the executor's current maximum pool size, or
     * IllegalArgumentException is thrown. Lowering the limit does not stop running units;
     * getNextUnitOfWork just returns null until the running count falls below it.
     */
    void setThreadLimit(int newThreadLimit) {
        int maxThreads = getWorkExecutor().getMaxThreads();
        Preconditions.checkArgument(newThreadLimit <= maxThreads,
                "Work group thread limit must not exceed size of executor thread pool");

        int currentThreadLimit = threadLimit;
        threadLimit = newThreadLimit;
        log.info("Thread limit for work group '{}' changed from {} to {}", internalName, currentThreadLimit, threadLimit);
    }

    /**
     * Also counts the finished unit in totalSubmitted, which the report shows as total work
     * processed.
     */
    void decrementAssignedThread() {
        assert totalInProcess > 0 : "Decrement would put the number of assigned threads below zero";
        totalInProcess--;
        totalSubmitted++;
    }

    void addUnitOfWork(UnitOfWork unitOfWork) {
        unitOfWork.setWorkGroup(this);
        unitOfWorkQueue.add(unitOfWork);
    }

    int getTotalPending() {
        return unitOfWorkQueue.getSize();
    }

    int getTotalInProcess() {
        return totalInProcess;
    }

    UnitOfWork getNextUnitOfWork() {
        // With a limit of 3 and 3 units running, returns null even if units are queued; the queue
        // is only peeked, so the same unit comes back until unitOfWorkSubmitted removes it.
        if (totalInProcess >= threadLimit) {
            return null;
        }
        return unitOfWorkQueue.peekNext();
    }

    void unitOfWorkSubmitted(UnitOfWork unitOfWork) {
        totalInProcess++;
        unitOfWorkQueue.removeNext(unitOfWork);
    }

    String getName() {
        return name;
    }

    boolean canHandle(MessageInfo messageInfo) {
        return isWorkInGroupPredicate.test(messageInfo);
    }

    void populateInternalReport(StringBuilder stringBuilder) {
        stringBuilder.append("\n-----").append(name).append("-----")
                .append("\n  Work Queued: ").append(unitOfWorkQueue.getSize())
                .append("\n  Total Work In Process: ").append(totalInProcess)
                .append("\n  Total Work Processed: ").append(totalSubmitted)
                .append("\n  Work Executor: ");
        if (workExecutor == null) {
            stringBuilder.append("None Assigned");
        } else {
            stringBuilder.append(workExecutor.getName());
        }
    }

    /**
     * Returns 0 both when the queue is empty and when the group is at its thread limit, since
     * either makes getNextUnitOfWork return null.
     */
    long getLastTimeWorkCompletedForNextUnitOfWorkMessageQueue() {
        UnitOfWork nextUnitOfWork = getNextUnitOfWork();
        if (nextUnitOfWork == null) {
            return 0;
        }
        return nextUnitOfWork.getLastTimeWorkCompletedForMessageQueue();
    }
}
