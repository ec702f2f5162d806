/*
 * Moves collected work into work groups, one unit at a time per message queue. routeCollectedWork
 * drains newly arrived queues and then completed units, and returns the combined count from both
 * drains. A queue's work-in-progress flag is set when one of its units goes to a group and cleared
 * only when the queue has nothing left, so new work for a queue with a unit in flight is skipped
 * here and picked up when that unit completes.
 */
package com.renrilin.messaging.mde;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

class WorkRouter {

    private final static Logger log = LoggerFactory.getLogger(WorkRouter.class, "MDE::");

    private final WorkToProcessCollector workToProcessCollector;
    private final WorkGroupManager workGroupManager;


    WorkRouter(WorkToProcessCollector workToProcessCollector,
            WorkGroupManager workGroupManager) {
        this.workToProcessCollector = workToProcessCollector;
        this.workGroupManager = workGroupManager;
    }

    int routeCollectedWork() {
        int totalWorkRouted = routeNewWork();
        totalWorkRouted += routeCompletedWork();
        return totalWorkRouted;
    }

    private int routeNewWork() {
        return workToProcessCollector.getNewWorkCollector().drainTo(mdeMessageQueue -> {
            MdeMaintainedWorkStateForMessageQueue mdeMaintainedWorkStateForMessageQueue = mdeMessageQueue.getMdeMaintainedWorkStateForMessageQueue();
            if (mdeMaintainedWorkStateForMessageQueue.isWorkInProgress()) {
                return;
            }
            routeNextWorkToGroup(mdeMessageQueue);
        });

    }

    private int routeCompletedWork() {
        // Frees the group's slot first, then records completion on the message queue before asking
        // it for its next unit, so this same completion either routes the queue's next unit or
        // clears its in-progress flag.
        return workToProcessCollector.getCompletedWorkCollector().drainTo(unitOfWork -> {
            WorkGroup workGroup = unitOfWork.getWorkGroup();
            workGroup.decrementAssignedThread();
            MdeMessageQueue mdeMessageQueue = unitOfWork.getUnitOfWorkContext().getMdeMessageQueue();
            mdeMessageQueue.workComplete(unitOfWork);
            routeNextWorkToGroup(mdeMessageQueue);
        });
    }

    private void routeNextWorkToGroup(MdeMessageQueue mdeMessageQueue) {
        MdeMaintainedWorkStateForMessageQueue mdeMaintainedWorkStateForMessageQueue = mdeMessageQueue.getMdeMaintainedWorkStateForMessageQueue();

        UnitOfWork nextUnitOfWork = mdeMessageQueue.getNextUnitOfWork();
        if (nextUnitOfWork == null) {
            mdeMaintainedWorkStateForMessageQueue.clearWorkInProgress();
            return;
        }

        mdeMaintainedWorkStateForMessageQueue.markWorkInProgress();

        // Only MessageWork carries the MessageInfo that group predicates test; any other unit
        // type, or a predicate failure, ends up in the default group.
        WorkGroup workGroup = null;
        if (nextUnitOfWork instanceof MessageWork) {
            MessageWork messageWork = (MessageWork) nextUnitOfWork;
            MessageInfo messageInfo = messageWork.getMessageInfo();
            try {
                workGroup = workGroupManager.getWorkGroupForWork(messageInfo);
            } catch (Exception e) {
                log.error("Failure while trying to determine work group for work.  Using Default Work Group.", e);
            }
        }

        if (workGroup == null) {
            workGroup = workGroupManager.getDefaultWorkGroup();
        }

        workGroup.addUnitOfWork(nextUnitOfWork);
    }
}
