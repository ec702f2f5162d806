/*
 * Runs a subclass's work loop on its own thread, with the running flag as the only shared stop
 * signal. start sets the flag, stop clears it, and the loop checks it before each pass and before
 * each delay. A worker that waits should wait on its own monitor, so that stop()'s notifyAll ends
 * the wait; for other blocking calls it can be interrupted instead.
 */
package com.renrilin.utils;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A named worker thread. Once started it calls initialize(), then doWork() and delay() over and
 * over while it is running, then finish(). A Throwable from initialize(), doWork() or delay() goes
 * to handleException(), which returns true to go on or false to stop the worker.
 * <p>
 * stop() only asks the worker to stop: it clears the running flag and calls wakeup(), so a worker
 * waiting on its own monitor ends the wait. isStopped() tells when the thread has ended.
 */
public abstract class AWorker {

	private static final Logger log = Logger.getLogger(AWorker.class.getName());

	private final String name;
	/**
	 * Volatile, so a stop from another thread is seen by the loop without locking.
	 */
	private volatile boolean running;
	/**
	 * interrupt and isStopped read this into a local because start assigns it.
	 */
	private Thread thread;

	public AWorker(String name) {
		this.name = name;
	}

	public void start() {
		start(false);
	}

	/**
	 * Starts the worker's thread unless the worker is running already.
	 */
	public synchronized void start(boolean daemon) {
		// The flag is checked under the lock, so two concurrent calls to start create only one
		// thread.
		if (running) {
			return;
		}
		running = true;
		thread = new Thread(new Runnable() {
			public void run() {
				work();
			}
		}, name);
		thread.setDaemon(daemon);
		thread.start();
	}

	public void stop() {
		running = false;
		wakeup();
	}

	/**
	 * Wakes the worker when it waits on its own monitor.
	 */
	public void wakeup() {
		synchronized (this) {
			notifyAll();
		}
	}

	public void interrupt() {
		Thread t = thread;
		if (t != null) {
			t.interrupt();
		}
	}

	public boolean isRunning() {
		return running;
	}

	/**
	 * @return true when the worker's thread was never started or has ended
	 */
	public boolean isStopped() {
		Thread t = thread;
		return t == null || !t.isAlive();
	}

	private void work() {
		try {
			try {
				initialize();
			} catch (Throwable e) {
				// If handleException accepts a failed initialize, the loop still runs; if it
				// refuses, the loop is skipped and finish runs.
				if (!handleException(e)) {
					running = false;
				}
			}
			while (running) {
				try {
					doWork();
					// Skips the delay when doWork has already asked the worker to stop.
					if (running) {
						delay();
					}
				} catch (Throwable e) {
					// a stopping worker may be interrupted out of a wait; that is no failure
					if (running && !handleException(e)) {
						running = false;
					}
				}
			}
		} finally {
			// Cleared in finally, so isRunning turns false even when handleException itself
			// throws, before finish runs.
			running = false;
			try {
				finish();
			} catch (Throwable e) {
				// A failure in finish is reported, but the return value is ignored because the
				// worker ends either way.
				handleException(e);
			}
		}
	}

	/** Runs once on the worker's thread before the first doWork(). */
	protected void initialize() throws Exception {
	}

	/** One pass of the work; called again and again while the worker is running. */
	protected abstract void doWork() throws Throwable;

	/**
	 * Called between two passes of doWork(). It does not wait; workers that pause between passes
	 * override it or wait in doWork().
	 */
	protected void delay() throws InterruptedException {
	}

	/**
	 * @return true to keep the worker running, false to stop it
	 */
	protected boolean handleException(Throwable e) {
		log.log(Level.WARNING, "Exception in worker " + name + ": " + e, e);
		// The default keeps the worker running after any failure, so a doWork that keeps throwing
		// loops without a pause unless delay waits.
		return true;
	}

	/** Runs once on the worker's thread after it stopped running; what it throws goes to handleException. */
	protected void finish() {
	}
}
