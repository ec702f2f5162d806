/*
 * Runs submitted work on a fixed pool of threads and always takes the highest-priority item first.
 * The constructor starts numWorkers threads that share one priority queue. enqueue adds work from
 * any thread, and each worker blocks in take, checks isValid, then calls performWork. close sets
 * the shared closed flag and pushes one no-op stop item per worker, so blocked takes return and
 * each loop sees the flag and ends.
 */
package com.renrilin.queue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 *         The goal of this class is to have a place to put fire and forget actions that should happen in the background and
 *         not interfere with the flow of operation. Work is taken in order of descending priority.
 */
@SuppressWarnings("nls")
public class BackgroundWorkQueue {

	private static final Logger log = Logger.getLogger(BackgroundWorkQueue.class.getName());
	private final PriorityBlockingQueue<IBackgroundWork> queue;
	private final List<BackgroundWorker> workers;
	private boolean closed;

	public BackgroundWorkQueue(final int numWorkers) {
		// The 25 is only an initial capacity. The queue is unbounded, so enqueue never blocks.
		queue = new PriorityBlockingQueue<IBackgroundWork>(25, new BackgroundWorkComparator());
		workers = Collections.synchronizedList(new ArrayList<BackgroundWorker>());
		for (int i = 0; i < numWorkers; i++) {
			BackgroundWorker worker = new BackgroundWorker(queue);
			workers.add(worker);
			new Thread(worker, "BWQ:" + i).start();
		}
	}

	public void close() {
		closed = true;
		for (int i = 0, size = workers.size(); i < size; i++) {
			// StopWork has the highest possible priority, so each one jumps ahead of pending work
			// and wakes one blocked worker.
			enqueue(new StopWork());
		}
		workers.clear();
	}

	public void enqueue(final IBackgroundWork work) {
		queue.offer(work);
		log.info("BWQ:: after enqueue - size=" + queue.size() + ", " + tos(work));
	}

	private class BackgroundWorker implements Runnable {

		private PriorityBlockingQueue<IBackgroundWork> myQueue;
		private IBackgroundWork work;

		public BackgroundWorker(final PriorityBlockingQueue<IBackgroundWork> queue) {
			myQueue = queue;
		}

		public void run() {
			while (!closed) {
				try {
					work = myQueue.take();
					if (work != null) {
						boolean valid = work.isValid();
						if (valid) {
							long start = System.currentTimeMillis();
							work.performWork();
							long duration = System.currentTimeMillis() - start;
							log.info("BWQ:: Completed work - duration(ms)=" + duration + ", " + this);
						}
						else {
							log.info("BWQ:: Skipping invalid work. " + this);
						}
						log.info("BWQ:: after dequeue - size=" + myQueue.size() + ", " + this);
					}
				}
				catch (Throwable e) { // NOSONAR
					// Catching everything keeps one failing task from ending the worker thread,
					// and the loop moves on to the next take.
					log.log(Level.WARNING, "BWQ:: Unexpected exception in BackgroundWorkQueue " + e + ", " + this, e);
				}
				finally {
					// Cleared so that toString reports no current work between tasks.
					work = null;
				}
			}
			log.log(Level.FINE, "BWQ:: BackgroundWorker finished.." + this);
		}

		@Override
		public String toString() {
			// Uses the calling thread's name, which is the worker's own thread when called from
			// run.
			return Thread.currentThread().getName() + "; " + tos(work);
		}

	}

	private static String tos(final IBackgroundWork work) {
		return (work != null ? "work(" + work.getPriority() + ")=" + work : null);
	}

	private static class BackgroundWorkComparator implements Comparator<IBackgroundWork> {

		public int compare(final IBackgroundWork o1, final IBackgroundWork o2) {
			int val1 = o1.getPriority();
			int val2 = o2.getPriority();
			// Higher priority sorts first: priorities 5 and 3 give -1, so 5 is taken before 3.
			// Comparing instead of subtracting avoids int overflow near Integer.MAX_VALUE.
			return val1 > val2 ? -1 : val1 == val2 ? 0 : 1;
		}

	}

	private static class StopWork implements IBackgroundWork {

		public void performWork() {
		}

		public boolean isValid() {
			return true;
		}

		public int getPriority() {
			return Integer.MAX_VALUE;
		}

	}
}
