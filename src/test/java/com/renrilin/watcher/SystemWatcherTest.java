/*
 * Runs this class's own main in a child JVM and checks the RESULT lines it prints. main registers
 * CountingChecks with SystemWatcher and waits on their latches for the runs it expects. It then
 * gives the watcher one more wake before printing run counts, so an extra run would show as a
 * higher count. A check that returns true is run again; one that throws is not.
 */
package com.renrilin.watcher;

import static org.junit.Assert.assertEquals;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

/**
 * SystemWatcher is static, so it runs in a JVM of its own: the main below adds
 * checks with no delay, which run on the worker's first wake at its start. The next wakes come
 * from setCheckDelay(60000), the delay the watcher has anyway, so its timing stays as it is.
 */
public class SystemWatcherTest {

	@Test
	public void runsDueChecksAgainWhileTheyAskAndDropsTheRest() throws Exception {
		String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		ProcessBuilder pb = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"),
				SystemWatcherTest.class.getName());
		pb.redirectErrorStream(true);
		Process p = pb.start();
		List<String> lines = new ArrayList<String>();
		try (BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream(), "UTF-8"))) {
			for (String line; (line = in.readLine()) != null;) {
				// Only RESULT lines are kept, because the child's log output shares the stream.
				if (line.startsWith("RESULT ")) {
					lines.add(line);
				}
			}
		}
		// The child exits nonzero when main throws, for example the AssertionError for a first
		// wake that never came.
		assertEquals(0, p.waitFor());
		// Before the stop, repeating ran twice, failing once and later never. After the restart,
		// the new check ran once and later, which belonged to the stopped run, is still at 0.
		assertEquals("[RESULT repeating=2 failing=1 later=0, RESULT afterRestart=1 later=0]", lines.toString());
	}

	/**
	 * A check that counts its runs. A repeats value below zero makes every run throw. Otherwise a
	 * run returns true while its count is at most repeats, so repeats 1 gives two runs, the second
	 * returning false. The latch opens after expectedRuns runs.
	 */
	private static final class CountingCheck implements ISystemCheck {
		final AtomicInteger runs = new AtomicInteger();
		final CountDownLatch latch;
		final long delay;
		final int repeats;

		CountingCheck(long delay, int repeats, int expectedRuns) {
			this.delay = delay;
			this.repeats = repeats;
			this.latch = new CountDownLatch(expectedRuns);
		}

		public long getDelay() {
			return delay;
		}

		public boolean performCheck() {
			int n = runs.incrementAndGet();
			latch.countDown();
			if (repeats < 0) {
				throw new IllegalStateException("check failed");
			}
			return n <= repeats;
		}
	}

	public static void main(String[] args) throws Exception {
		CountingCheck failing = new CountingCheck(0, -1, 1);
		CountingCheck repeating = new CountingCheck(0, 1, 2);
		// With a delay of 3600000 ms, this check is expected never to come due while the test
		// runs.
		CountingCheck later = new CountingCheck(3600000L, 0, 1);
		SystemWatcher.addSystemCheck(failing);
		SystemWatcher.addSystemCheck(repeating);
		SystemWatcher.addSystemCheck(later);
		// The first wake should run both zero-delay checks; failing's latch shows that it
		// happened.
		if (!failing.latch.await(10, TimeUnit.SECONDS)) {
			throw new AssertionError("first wake did not run the checks");
		}
		// a wake sent while the worker is still busy is lost, so it is sent until the check ran
		for (int i = 0; i < 50 && !repeating.latch.await(200, TimeUnit.MILLISECONDS); i++) {
			SystemWatcher.setCheckDelay(60000);
		}
		// One more wake after repeating's second run, with time to act, so a third run of
		// repeating or a second of failing would be counted.
		SystemWatcher.setCheckDelay(60000);
		Thread.sleep(300);
		System.out.println("RESULT repeating=" + repeating.runs + " failing=" + failing.runs + " later=" + later.runs);
		// a stop then a start (the service's restart): the stopped run's checks are gone, a new one runs at once
		SystemWatcher.stop();
		CountingCheck afterRestart = new CountingCheck(0, 0, 1);
		SystemWatcher.addSystemCheck(afterRestart);
		// The wait's result is not tested here; a check that never ran shows as afterRestart=0 in
		// the line printed below.
		afterRestart.latch.await(10, TimeUnit.SECONDS);
		SystemWatcher.setCheckDelay(60000);
		Thread.sleep(300);
		System.out.println("RESULT afterRestart=" + afterRestart.runs + " later=" + later.runs);
	}
}
