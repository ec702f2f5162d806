/*
 * A FIFO of the units waiting for a work group's executor, backed by an ArrayDeque, which has no
 * locking of its own.
 */
package com.renrilin.messaging.mde;

import java.util.ArrayDeque;

/**
 * The units of work routed to a work group and not yet handed to its executor, in arrival order. MDE thread only.
 */
class UnitOfWorkQueue {

    private final ArrayDeque<UnitOfWork> queue = new ArrayDeque<>();

    void add(UnitOfWork unitOfWork) {
        queue.add(unitOfWork);
    }

    int getSize() {
        return queue.size();
    }

    UnitOfWork peekNext() {
        return queue.peek();
    }

    void removeNext(UnitOfWork unitOfWork) {
        // Only the head may be removed. Any other unit, or any unit when the queue is empty,
        // throws IllegalStateException, which keeps the hand-off in arrival order.
        if (queue.peek() != unitOfWork) {
            throw new IllegalStateException("Unit of work removed out of order: " + unitOfWork);
        }
        queue.poll();
    }
}
