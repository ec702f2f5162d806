package com.renrilin.messaging.mde;

import com.renrilin.messaging.telemetry.MessageHandlingTelemeter;

import java.util.ArrayDeque;
import java.util.Queue;
import java.util.function.Consumer;

/**
 * This class represents the context of a message queue.  Objects of this class are shared between all message queues.
 * They provide a common way of letting the MDE know information regarding the work that has been added via a given
 * message queue or the creation status of a given message queue.
 *
 */
class MdeMessageQueueContext {
    private final WorkToProcessCollector workToProcessCollector;
    private final IClock clock;
    private final UnitOfWorkFactory unitOfWorkFactory;
    private final MessageHandlingTelemeter telemetry;
    /**
     * Not synchronized, so adds and drains must stay on one thread. MdeMessageQueue only adds from
     * the MDE thread. The initial capacity of 50 grows as needed.
     */
    private final Queue<MdeMessageQueue> messageQueuesMarkedForRemoval = new ArrayDeque<MdeMessageQueue>(50);
    private final String mdeName;

    MdeMessageQueueContext(WorkToProcessCollector workToProcessCollector, UnitOfWorkFactory unitOfWorkFactory, IClock clock, MessageHandlingTelemeter telemetry, String mdeName) {
        this.workToProcessCollector = workToProcessCollector;
        this.clock = clock;
        this.unitOfWorkFactory = unitOfWorkFactory;
        this.telemetry = telemetry;
        this.mdeName = mdeName;
    }

    /**
     * Gets the clock instance used by this MDE.
     *
     * @return the clock instance used by this MDE
     */
    IClock getClock() {
        return clock;
    }

    /**
     * This method should be called by the message queues when a command should be added for processing.
     *
     * @param mdeMessageQueue the message queue to get more work
     */
    void notifyMoreWork(MdeMessageQueue mdeMessageQueue) {
        // A message queue has more work - add it to the work to process list
        workToProcessCollector.addNewWork(mdeMessageQueue);
    }

    /**
     * This method is called by the message quue when it wishes to be removed from the MDE due to it being completely shutdown.
     *
     * @param mdeMessageQueue the queue to remove
     */
    void markMessageQueueForRemoval(MdeMessageQueue mdeMessageQueue) {
        // The same queue can be added more than once, and the consumer then receives it once per
        // add.
        messageQueuesMarkedForRemoval.add(mdeMessageQueue);
    }

    /**
     * This method drains the queue that contains all message queues which need to be cleaned up
     *
     * @param mdeMessageQueueConsumer the consumer which should handle the message queue to remove
     */
    void drainMessageQueuesMarkedForRemovalTo(Consumer<MdeMessageQueue> mdeMessageQueueConsumer) {
        MdeMessageQueue mdeMessageQueue;
        // Loops until the deque is empty, so queues marked for removal by the consumer during the
        // drain are handed over as well.
        while ((mdeMessageQueue = messageQueuesMarkedForRemoval.poll()) != null) {
            mdeMessageQueueConsumer.accept(mdeMessageQueue);
        }
    }

    /**
     * This method should be called by a message queue when a unit of work has been completed.  It will place it into a work complete
     * queue so that the MDE engine can clean up completed operations.
     *
     * @param unitOfWork the unit of work
     */
    void onWorkComplete(UnitOfWork unitOfWork) {
        // Add it to the collector in a thread safe way so that it's completed status will be noted on the next MDE loop
        workToProcessCollector.addCompletedWork(unitOfWork);
    }

    /**
     * Gets the unit of work factory that will create the work to be processed
     *
     * @return the unit of work factory
     */
    UnitOfWorkFactory getUnitOfWorkFactory() {
        return unitOfWorkFactory;
    }

    /**
     * Gets the message handling telemeter for this MDE
     *
     * @return the message handling telemeter for this MDE
     */
    MessageHandlingTelemeter getTelemetry() {
        return telemetry;
    }

    /**
     * Gets the name of this mde
     * @return name of this mde
     */
    String getMdeName() {
        return mdeName;
    }
}
