/*
 * Builds message queues that share one pair of byte-size water marks, giving each queue its own
 * back pressure tracker named after the queue, and substituting a listener that does nothing when
 * none is supplied.
 */
package com.renrilin.messaging.mde;

import com.renrilin.messaging.ISession;

import java.util.function.Consumer;

class MdeMessageQueueFactory {
    private final long dataSizeHighWaterMark;
    private final long dataSizeLowWaterMark;

    MdeMessageQueueFactory(long dataSizeLowWaterMark, long dataSizeHighWaterMark) {
        this.dataSizeHighWaterMark = dataSizeHighWaterMark;
        this.dataSizeLowWaterMark = dataSizeLowWaterMark;
    }

    MdeMessageQueue createMessageQueue(String name, String internalName, MdeMessageQueueContext mdeMessageQueueContext, ISession session, Consumer<Boolean> backPressureListener) {
        if (backPressureListener == null) {
            backPressureListener = BackPressure.BACK_PRESSURE_LISTENER_NO_OP;
        }
        // Each queue gets a fresh tracker, so sizes are counted per queue: pressure applies at or
        // above the high mark and releases at or below the low mark.
        final BackPressure backPressure = new BackPressure(name + "Bp", backPressureListener, dataSizeLowWaterMark, dataSizeHighWaterMark);
        return new MdeMessageQueue(name, internalName, mdeMessageQueueContext, session, backPressure);
    }

}
