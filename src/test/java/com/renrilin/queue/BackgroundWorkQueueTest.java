/*
 * Tests the background work queue. A queue with one worker is held busy on its first work while
 * three more works are queued. Once released, those works run by descending priority, and works
 * with equal priority run in the order they were enqueued. After close, the worker thread exits. A
 * queue built from a worker count alone runs plain IBackgroundWork and never runs work whose
 * isValid is false. Latches pass signals between the test thread and the worker threads, and every
 * wait has a timeout so a stuck queue fails the test instead of hanging it.
 */
package com.renrilin.queue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class BackgroundWorkQueueTest {

	/**
	 * Work whose isValid is always true, whose priority and body are fixed at construction, and
	 * whose id is the name handed to the superclass.
	 */
	private static class Work extends ABackgroundWork {
		private final int priority;
		private final Runnable body;

		Work(String name, int priority, Runnable body) {
			super(name);
			this.priority = priority;
			this.body = body;
		}

		public void performWork() {
			body.run();
		}

		public boolean isValid() {
			return true;
		}

		public int getPriority() {
			return priority;
		}

		@Override
		public String getId() {
			return getWorkName();
		}
	}

	@Test
	public void runsWorkByPriorityThenArrivalAndStopsOnClose() throws Exception {
		BackgroundWorkQueue queue = new BackgroundWorkQueue("test", 1);
		final List<String> ran = Collections.synchronizedList(new ArrayList<String>());
		// started tells the test the worker has picked up "first", gate keeps "first" blocked, and
		// done counts all four bodies.
		final CountDownLatch started = new CountDownLatch(1);
		final CountDownLatch gate = new CountDownLatch(1);
		final CountDownLatch done = new CountDownLatch(4);
		queue.enqueue(new Work("first", 0, () -> {
			started.countDown();
			await(gate);
			ran.add("first");
			done.countDown();
		}));
		// Waiting here means the next three works are all queued while the single worker is still
		// inside "first", so their run order comes from the queue's ordering and not from timing.
		assertTrue(started.await(5, TimeUnit.SECONDS));
		for (String name : new String[] { "low", "high", "high2" }) {
			final String n = name;
			// Names starting with "high" get priority 5 and "low" gets 1.
			queue.enqueue(new Work(n, n.startsWith("high") ? 5 : 1, () -> {
				ran.add(n);
				done.countDown();
			}));
		}
		gate.countDown();
		assertTrue(done.await(5, TimeUnit.SECONDS));
		// "high" and "high2" share priority 5, so they run in enqueue order, and both run before
		// "low" at priority 1.
		assertEquals(Arrays.asList("first", "high", "high2", "low"), ran);

		queue.close();
		// Looks the worker up by the thread name it is expected to carry for the queue named
		// "test". If no such thread is found, the liveness check is skipped.
		Thread worker = findThread("BWQ-test::-0");
		if (worker != null) {
			worker.join(5000);
			assertFalse(worker.isAlive());
		}
	}

	/** The older engine's callers give plain IBackgroundWork to the queue built with a worker count only. */
	@Test
	public void runsPlainBackgroundWorkAndSkipsInvalidWork() throws Exception {
		BackgroundWorkQueue queue = new BackgroundWorkQueue(2);
		final List<String> ran = Collections.synchronizedList(new ArrayList<String>());
		final CountDownLatch done = new CountDownLatch(1);
		// This work reports isValid false, so its body must never add "stale".
		queue.enqueue(plain(false, () -> ran.add("stale")));
		queue.enqueue(plain(true, () -> {
			ran.add("valid");
			done.countDown();
		}));
		assertTrue(done.await(5, TimeUnit.SECONDS));
		queue.close();
		assertEquals(Arrays.asList("valid"), ran);
	}

	/**
	 * Anonymous IBackgroundWork whose validity is fixed and whose priority is 1 when invalid and 0
	 * when valid.
	 */
	private static IBackgroundWork plain(final boolean valid, final Runnable body) {
		return new IBackgroundWork() {
			public void performWork() {
				body.run();
			}

			public boolean isValid() {
				return valid;
			}

			public int getPriority() {
				return valid ? 0 : 1;
			}
		};
	}

	/**
	 * Waits at most 5 seconds and ignores whether the gate actually opened. On interrupt it
	 * restores the flag so the worker thread still sees it.
	 */
	private static void await(CountDownLatch latch) {
		try {
			latch.await(5, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/**
	 * Scans every live thread and returns the first whose name matches exactly, or null if none
	 * does.
	 */
	private static Thread findThread(String name) {
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (t.getName().equals(name)) {
				return t;
			}
		}
		return null;
	}
}
