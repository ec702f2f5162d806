/*
 * Gathers the message queues that have new work in a lock-free queue. Any thread can add a queue,
 * and the MDE thread drains them in the order they were added.
 */
package com.renrilin.messaging.mde;

import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.Consumer;

/**
 * The message queues that got new work since the MDE thread last looked. Filled from any thread, drained on the MDE
 * thread.
 */
class MessageQueuesCollector {

    private final ConcurrentLinkedQueue<MdeMessageQueue> queues = new ConcurrentLinkedQueue<>();

    void add(MdeMessageQueue queue) {
        queues.add(queue);
    }

    boolean hasItems() {
        return !queues.isEmpty();
    }

    /**
     * Polls until the queue is empty rather than taking a snapshot, so queues added during the
     * drain are handed over too. A queue added twice comes out twice. Returns how many were handed
     * over.
     */
    int drainTo(Consumer<MdeMessageQueue> consumer) {
        int count = 0;
        MdeMessageQueue queue;
        while ((queue = queues.poll()) != null) {
            consumer.accept(queue);
            count++;
        }
        return count;
    }

    String getStateReport() {
        return "Queues With New Work: " + queues.size();
    }
}
