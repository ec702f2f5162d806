/*
 * Each thread loops: it takes a job from the queue, calls processJob, and reports the job back
 * through finish. A job counts as done only when processJob returned true, threw nothing, and the
 * worker was neither stopped nor replaced in the meantime. stop interrupts the threads, which ends
 * any wait in next.
 */
package com.renrilin.queue;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Runs the jobs of a JobQueue one after the other on its threads, until stopped.
 */
public abstract class JobWorker<T extends IJob> {

    private static final Logger log = Logger.getLogger(JobWorker.class.getName());

    protected final JobQueue<T> queue;
    private final String name;
    private final List<Thread> threads = new ArrayList<Thread>();
    /**
     * Read without the lock by run and by isInterrupted, which job code may call from another
     * thread.
     */
    private volatile boolean stopped;

    public JobWorker(String name, JobQueue<T> queue) {
        this.name = name;
        this.queue = queue;
    }

    /**
     * Runs the job.
     *
     * @return true when the job is done
     */
    public abstract boolean processJob(T job) throws Throwable;

    public void start() {
        start(true);
    }

    public void start(boolean daemon) {
        start(daemon, 1);
    }

    /**
     * Starts the threads; a worker that runs already goes on as it is.
     */
    public synchronized void start(boolean daemon, int numThreads) {
        // A non-empty thread list means the worker is running; stop clears the list, so start
        // after stop creates new threads.
        if (!threads.isEmpty()) {
            return;
        }
        stopped = false;
        for (int i = 0; i < numThreads; i++) {
            final Thread t = new Thread(this::run, name + "-" + i);
            t.setDaemon(daemon);
            threads.add(t);
            t.start();
        }
    }

    /**
     * Stops the threads; a running job sees isInterrupted() and ends.
     */
    public synchronized void stop() {
        stopped = true;
        for (Thread t : threads) {
            t.interrupt();
        }
        threads.clear();
    }

    public boolean isInterrupted() {
        return stopped;
    }

    /**
     * After stop clears the list, an old thread no longer counts as current. Example: after stop
     * then start, an old thread finishing its job sees isCurrent false, reports the job as not
     * done, and leaves its loop even though stopped was reset.
     */
    private synchronized boolean isCurrent() {
        return threads.contains(Thread.currentThread());
    }

    private void run() {
        while (!stopped && isCurrent()) {
            final T job = queue.next();
            if (job == null) {
                return;
            }
            boolean done = false;
            try {
                done = processJob(job);
            } catch (Throwable e) {
                // Throwable is caught so that one failing job does not end the thread; the job
                // then finishes as not done.
                log.log(Level.WARNING, name + " exception running " + job + ", " + e, e);
            }
            queue.finish(job, done && !stopped && isCurrent());
        }
    }
}
