/*
 * Runs submitted work items on a pool of threads that all take from one shared priority queue. The
 * constructor starts the base number of workers. Enqueue stamps each item with a strictly
 * increasing timestamp, offers it, and may start extra workers up to a set ceiling when every
 * worker is busy. Each worker takes the highest-priority item, with ties going to the earliest
 * stamp, and runs it only if the item reports itself valid. A busy count is kept under the queue's
 * monitor. close stops growth and queues one stop item per worker, so that blocked workers wake up
 * and exit.
 */
package com.renrilin.queue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.logging.Level;
import java.util.logging.Logger;

public class BackgroundWorkQueue {

    private static final Logger log = Logger.getLogger(BackgroundWorkQueue.class.getName());

    private final String name;
    private final PriorityBlockingQueue<ABackgroundWork> queue = new PriorityBlockingQueue<ABackgroundWork>(25, new BackgroundWorkComparator());
    private final List<BackgroundWorker> workers = Collections.synchronizedList(new ArrayList<BackgroundWorker>());
    private boolean closed;
    /**
     * A zero-length array used only as the lock that serialises timestamp generation.
     */
    private Object[] enqeueTimestampMonitor = new Object[0];
    private Level level = Level.INFO;
    private final int numWorkers;
    /**
     * Zero means the pool never grows beyond the workers started by the constructor.
     */
    private int maxWorkers = 0;
    private int workerCount;
    private int busyWorkerCount;
    private long lastEnqueueTimestamp;

    public BackgroundWorkQueue(int numWorkers) {
        this("", numWorkers);
    }

    public BackgroundWorkQueue(String name, int numWorkers) {
        // For the name "mail" the prefix is "BWQ-mail::", and the worker threads are named
        // "BWQ-mail::-0", "BWQ-mail::-1" and so on.
        this.name = "BWQ-" + name + "::";
        this.numWorkers = numWorkers;
        for (int i = 0; i < numWorkers; i++) {
            addWorker();
        }
        log("Initialized - numWorkers=" + numWorkers);
    }

    private void addWorker() {
        BackgroundWorker worker = new BackgroundWorker(queue);
        workers.add(worker);
        // The thread suffix is read before the increment, so the first worker gets suffix 0.
        new Thread(worker, name +"-"+ workerCount).start();
        workerCount++;
    }

    public void setMaxWorkers(int maxWorkers) {
        // The ceiling cannot be below the base pool size, because growth only ever adds workers on
        // top of it.
        if (maxWorkers < numWorkers) {
            throw new RuntimeException("Invalid max workers! maxWorkers=" + maxWorkers + ", numWorkers=" + numWorkers);
        }
        this.maxWorkers = maxWorkers;
        log("maxWorkers=" + maxWorkers);
    }

    public Level getLevel() {
        return level;
    }

    public void setLevel(Level level) {
        this.level = level;
    }

    public void close() {
        closed = true;
        // Growth is switched off before the stop items are queued, so that those enqueues cannot
        // start new workers.
        maxWorkers = 0;

        int numWorkers = workers.size();
        // One stop item per worker wakes each worker blocked in take. Because stop items have the
        // highest priority, they are taken before any pending work.
        for (int i = 0; i < numWorkers; i++) {
            enqueue(new StopWork());
        }
        workers.clear();
    }

    public ABackgroundWork[] clear() {
        ABackgroundWork[] copy = queue.toArray(new ABackgroundWork[queue.size()]);
        queue.clear();
        return copy;
    }

    /**
     * Work that is not an ABackgroundWork is wrapped in one, named by its hash code.
     */
    public void enqueue(final IBackgroundWork work) {
        // ABackgroundWork items go in directly. Anything else is wrapped so that the queue and
        // comparator see a single type.
        if (work instanceof ABackgroundWork) {
            enqueue((ABackgroundWork) work);
            return;
        }
        enqueue(new ABackgroundWork() {
            public void performWork() {
                work.performWork();
            }

            public boolean isValid() {
                return work.isValid();
            }

            public int getPriority() {
                return work.getPriority();
            }

            @Override
            public String getId() {
                return Integer.toString(work.hashCode());
            }

            @Override
            public String toString() {
                return work.toString();
            }
        });
    }

    public void enqueue(ABackgroundWork work) {

        // Stamped before the offer because the comparator reads the stamp to order equal
        // priorities.
        long next = getNextEnqueueTimestamp();
        work.setEnqueueTimestamp(next);
        queue.offer(work);
        log("after enqueue - size=" + queue.size() + ", #busy=" + busyWorkerCount + ", #=" + workerCount + ", " + tos(work));
        // Grows only when a ceiling is set, every current worker is busy, and the ceiling is not
        // yet reached. For example, with 2 workers, 2 busy and a ceiling of 4, a third worker
        // starts.
        if (maxWorkers > 0 && busyWorkerCount >= workerCount && workerCount < maxWorkers) {
            log("after enqueue, adding worker. #workers=" + workerCount + ", #busy=" + busyWorkerCount + ", maxWorkers=" +
                    maxWorkers);
            addWorker();
        }
    }

    private long getNextEnqueueTimestamp() {
        long next;
        synchronized (enqeueTimestampMonitor) {
            long ts = System.currentTimeMillis();
            // If the clock has not moved past the last stamp, the stamp is bumped by one instead.
            // Two enqueues in millisecond 1000 therefore get 1000 and 1001, which keeps stamps
            // unique and in FIFO order.
            if (ts > lastEnqueueTimestamp) {
                lastEnqueueTimestamp = ts;
                next = lastEnqueueTimestamp;
            } else {
                lastEnqueueTimestamp += 1;
                next = lastEnqueueTimestamp;
            }
        }
        return next;
    }

    private class BackgroundWorker implements Runnable {

        private PriorityBlockingQueue<ABackgroundWork> myQueue;
        private ABackgroundWork work;

        public BackgroundWorker(PriorityBlockingQueue<ABackgroundWork> workQueue) {
            myQueue = workQueue;
        }

        public void run() {
            Thread thread = Thread.currentThread();
            String threadName = thread.getName();
            // closed is checked only between items, so a worker blocked in take exits only after
            // something arrives, which is what the stop items supply.
            while (!closed) {

                try {
                    work = myQueue.take();
                    if (work != null) {

                        // Counted as busy before the validity check, so enqueue sees this worker
                        // as occupied while it decides whether to grow.
                        synchronized (BackgroundWorkQueue.this) { busyWorkerCount++; }
                        boolean valid = work.isValid();

                        if (valid) {
                            long start = System.currentTimeMillis();
                            try {
                                // The thread carries the work id while the work runs and gets its
                                // base name back in the finally block, even if performWork throws.
                                thread.setName(threadName + "_" + work.getId());
                                work.performWork();
                            } finally {
                                thread.setName(threadName);
                            }
                            long duration = System.currentTimeMillis() - start;
                            log("Completed work - duration(ms)=" + duration + ", " + this);
                        } else {
                            log("Skipping invalid work. " + this);
                        }
                        log("after dequeue - size=" + myQueue.size() + ", #busy=" + busyWorkerCount + ", " + this);
                    }
                } catch (Throwable e) {
                    log.log(Level.WARNING, name + " Unexpected exception in BackgroundWorkQueue " + e + ", " + this, e);
                } finally {
                    // Only a taken item is uncounted, which pairs each decrement with the
                    // increment above. Clearing work keeps toString from reporting a finished
                    // item.
                    if (work != null) {
                        synchronized (BackgroundWorkQueue.this) { busyWorkerCount--; }
                        work = null;
                    }
                }
            }
            log.fine(name + " BackgroundWorker finished.." + this);
        }

        @Override
        public String toString() {
            return Thread.currentThread().getName() + "; " + tos(work);
        }
    }

    /**
     * Renders an item for log lines as its priority plus its text, or null when there is none.
     */
    private static String tos(ABackgroundWork work) {
        return work != null ? ("work(" + work.getPriority() + ")=" + work) : null;
    }

    private static class BackgroundWorkComparator implements Comparator<ABackgroundWork> {
        public int compare(ABackgroundWork o1, ABackgroundWork o2) {

            int p1 = o1.getPriority();
            int p2 = o2.getPriority();
            // Higher priority sorts first: priorities 5 and 1 give -1, so the 5 is taken first.
            int compare = p1 > p2 ? -1 : p1 == p2 ? 0 : 1;

            // Equal priorities fall back to the enqueue stamp, with the earlier stamp first.
            if (compare == 0) {
                long t1 = o1.getEnqueueTimestamp();
                long t2 = o2.getEnqueueTimestamp();
                compare = t1 < t2 ? -1 : t1 == t2 ? 0 : 1;
            }

            return compare;
        }
    }

    /**
     * Does nothing when run. Its maximum priority puts it ahead of all other work, and once it has
     * run the worker sees closed and leaves its loop.
     */
    private static class StopWork extends ABackgroundWork {

        @Override
        public int getPriority() {
            return Integer.MAX_VALUE;
        }

        @Override
        public boolean isValid() {
            return true;
        }

        @Override
        public void performWork() {
        }

        @Override
        public String getId() {
            return "StopWork";
        }
    }

    private void log(String msg) {
        // The message is logged at the queue's configurable level, and only when the logger would
        // record it.
        if (log.isLoggable(level)) {
            log.log(level, name + " " + msg);
        }
    }

    /**
     * Dumps a snapshot of the pending items and the counters at CONFIG level, independent of the
     * queue's own level.
     */
    public void log() {
        Object[] objects = queue.toArray();
        log.config("================ " + name + " - #items=" + objects.length + " ================");
        log.config("numWorkers=" + numWorkers);
        if (maxWorkers > 0) {
            log.config("maxWorkers=" + maxWorkers);
            log.config("workerCount=" + workerCount);
        }
        log.config("busyWorkerCount=" + busyWorkerCount);
        for (Object object : objects) {
            log.config("BWQ item: " + object);
        }
    }
}
