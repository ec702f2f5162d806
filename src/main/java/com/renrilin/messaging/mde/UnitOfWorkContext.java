/*
 * Links a unit of work to its message queue, its telemetry and the queue's context. The clock
 * comes from that context, and completed units are passed to its onWorkComplete.
 */
package com.renrilin.messaging.mde;

import com.renrilin.messaging.telemetry.MessageHandlingTelemeter;

/**
 * What a unit of work knows of where it came from: its message queue and the queue's MDE context.
 */
class UnitOfWorkContext {

    private final MdeMessageQueueContext mdeMessageQueueContext;
    private final MdeMessageQueue mdeMessageQueue;
    private final MessageHandlingTelemeter telemetry;

    UnitOfWorkContext(MdeMessageQueueContext mdeMessageQueueContext, MdeMessageQueue mdeMessageQueue, MessageHandlingTelemeter telemetry) {
        this.mdeMessageQueueContext = mdeMessageQueueContext;
        this.mdeMessageQueue = mdeMessageQueue;
        this.telemetry = telemetry;
    }

    MdeMessageQueue getMdeMessageQueue() {
        return mdeMessageQueue;
    }

    MessageHandlingTelemeter getTelemetry() {
        return telemetry;
    }

    IClock getClock() {
        return mdeMessageQueueContext.getClock();
    }

    void workComplete(UnitOfWork unitOfWork) {
        // Called at the end of UnitOfWork.run, so onWorkComplete runs on whatever thread ran the
        // unit, not necessarily the MDE thread.
        mdeMessageQueueContext.onWorkComplete(unitOfWork);
    }
}
