/*
 * Wraps sleep and monitor wait so that callers need not catch InterruptedException, restoring the
 * interrupt flag so that outer loops can still see it. It also formats a snapshot of all live
 * threads for the logs.
 */
package com.renrilin.lang;

import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Logger;

/**
 * Sleeping and waiting without checked exceptions, and dumps of the threads of the JVM.
 */
public class ThreadUtils {

	private static final Logger log = Logger.getLogger(ThreadUtils.class.getName());

	public ThreadUtils() {
	}

	/**
	 * The instance form of delay (the backup queue takes a ThreadUtils, so its waits can be replaced).
	 */
	public void sleep(long millis) {
		delay(millis);
	}

	/**
	 * Sleeps for the milliseconds. An interrupt ends the sleep early and stays set on the thread.
	 */
	public static void delay(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			// Setting the flag again matters: throwing InterruptedException clears it, so without
			// this a caller's isInterrupted check would miss the request.
			Thread.currentThread().interrupt();
		}
	}

	/**
	 * Waits on the monitor, which the caller holds, for at most the milliseconds or until it is
	 * notified. An interrupt ends the wait early and stays set on the thread.
	 */
	public static void wait(Object monitor, long millis) {
		try {
			// Throws IllegalMonitorStateException when the caller does not hold the monitor's
			// lock; millis of 0 waits until notified, with no time limit.
			monitor.wait(millis);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/**
	 * @param stackTraces add each thread's stack
	 * @return one line for each live thread (name, id, state, daemon), sorted by name
	 */
	public static String dumpThreads(boolean stackTraces) {
		// Ordered by name, with the id breaking ties, because a comparator that returns 0 would
		// make the TreeMap drop threads sharing a name.
		Map<Thread, StackTraceElement[]> threads = new TreeMap<Thread, StackTraceElement[]>(
				(a, b) -> a.getName().equals(b.getName()) ? Long.compare(a.getId(), b.getId()) : a.getName().compareTo(b.getName()));
		// The snapshot is taken once: threads that start or end afterwards are not shown, and the
		// header counts only this snapshot.
		threads.putAll(Thread.getAllStackTraces());
		StringBuilder sb = new StringBuilder("Threads (" + threads.size() + "):");
		for (Map.Entry<Thread, StackTraceElement[]> e : threads.entrySet()) {
			Thread t = e.getKey();
			sb.append("\n\"").append(t.getName()).append("\" id=").append(t.getId()).append(' ').append(t.getState());
			if (t.isDaemon()) {
				sb.append(" daemon");
			}
			if (stackTraces) {
				for (StackTraceElement frame : e.getValue()) {
					// Each frame goes on its own indented line under its thread, in the order the
					// JVM reported it.
					sb.append("\n    at ").append(frame);
				}
			}
		}
		return sb.toString();
	}

	/** Logs every thread with its stack at INFO. */
	public static void logThreadsAndStackTraces() {
		log.info(dumpThreads(true));
	}
}
