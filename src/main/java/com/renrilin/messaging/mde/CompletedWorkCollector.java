/*
 * Passes finished units of work from the worker threads to the MDE thread through a lock-free
 * queue.
 */
package com.renrilin.messaging.mde;

import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.Consumer;

/**
 * The units of work that the workers finished, for the MDE thread to complete.
 */
class CompletedWorkCollector {

    private final ConcurrentLinkedQueue<UnitOfWork> completed = new ConcurrentLinkedQueue<>();

    void add(UnitOfWork unitOfWork) {
        completed.add(unitOfWork);
    }

    boolean hasItems() {
        return !completed.isEmpty();
    }

    int drainTo(Consumer<UnitOfWork> consumer) {
        int count = 0;
        UnitOfWork unitOfWork;
        // Polls until the queue is empty, so units added during the drain are taken in the same
        // call. The return value counts the units handed to the consumer.
        while ((unitOfWork = completed.poll()) != null) {
            consumer.accept(unitOfWork);
            count++;
        }
        return count;
    }
}
