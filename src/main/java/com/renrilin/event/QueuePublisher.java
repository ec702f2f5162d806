/*
 * Keeps sent events on a FIFO list guarded by that list's monitor. One daemon worker thread takes
 * them off and passes them one at a time to the inherited Publisher delivery. The running flag and
 * the worker field are read and written only under that monitor; they decide whether send accepts
 * events and which thread is the current worker. The constructor starts the first worker; close
 * and closeAndWait end a run, and restart begins another with a new thread.
 */
package com.renrilin.event;

import java.util.LinkedList;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A {@link Publisher} that delivers the events given to {@link #send(IEvent)} in order on its own thread, so the
 * sender does not wait for the listeners; {@link #sendSynch(IEvent)} delivers on the caller's thread. While closed,
 * sent events are dropped.
 */
public class QueuePublisher extends Publisher {

    private static final Logger log = Logger.getLogger(QueuePublisher.class.getName());

    private final String name;
    private final LinkedList<IEvent> queue = new LinkedList<IEvent>();
    private Thread worker;
    private boolean running;

    public QueuePublisher(String name) {
        this.name = name;
        restart();
    }

    @Override
    public void send(IEvent event) {
        synchronized (queue) {
            if (!running) {
                if (log.isLoggable(Level.FINE)) {
                    log.fine(name + " closed, dropping event=" + event);
                }
                return;
            }
            queue.add(event);
            queue.notifyAll();
        }
    }

    /**
     * Delivers the event to the listeners before returning.
     */
    public void sendSynch(IEvent event) {
        super.send(event);
    }

    /**
     * Starts delivering again after a close.
     */
    public void restart() {
        synchronized (queue) {
            // Restarting a publisher that is already running does nothing, so the current run has
            // only one worker.
            if (running) {
                return;
            }
            running = true;
            worker = new Thread(this::deliver, "QueuePublisher-" + name);
            worker.setDaemon(true);
            worker.start();
        }
    }

    /**
     * Stops delivering; events not delivered yet are dropped.
     */
    public void close() {
        synchronized (queue) {
            running = false;
            // Clearing here lets the worker find an empty queue and leave at once instead of
            // finishing the backlog.
            queue.clear();
            queue.notifyAll();
        }
    }

    /**
     * Stops taking events, and returns once the events sent before are delivered.
     */
    public void closeAndWait() {
        Thread t;
        synchronized (queue) {
            running = false;
            queue.notifyAll();
            t = worker;
        }
        // A thread joining itself would wait forever, as a listener calling closeAndWait on the
        // worker thread would, hence the check.
        if (t != null && t != Thread.currentThread()) {
            try {
                t.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    private void deliver() {
        while (true) {
            IEvent event;
            synchronized (queue) {
                // Each worker serves one run: after a close and restart, the old worker ends with the queue it had.
                while (queue.isEmpty() && running && worker == Thread.currentThread()) {
                    try {
                        queue.wait();
                    } catch (InterruptedException e) {
                        return;
                    }
                }
                // Returns when stopped with nothing left, or when replaced. So after closeAndWait
                // the worker drains the queue first. Example: with three events queued, it
                // delivers all three, finds the queue empty and returns, which releases the join.
                if (queue.isEmpty() || worker != Thread.currentThread()) {
                    return;
                }
                event = queue.removeFirst();
            }
            super.send(event);
        }
    }

    @Override
    public String toString() {
        return "QueuePublisher[" + name + "]";
    }
}
