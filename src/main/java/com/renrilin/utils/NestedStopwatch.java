/*
 * Times code in two ways: an instance stopwatch in simple mode measures wall-clock milliseconds
 * from construction or reset to stop, while the static start and stop calls work on a per-thread
 * instance in nested mode that builds a tree of named timers. Each thread's instance keeps the
 * timer now running and a map of top-level timers. start nests under the running timer or picks a
 * top-level one, and stop must name the running timer, then climbs back to its parent. Timers with
 * the same name under the same parent are reused, so repeated runs add to total, min, max and
 * count, which printTops renders as an indented report.
 */
package com.renrilin.utils;

import com.renrilin.lang.ThreadUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NestedStopwatch implements Serializable {
	private static final long serialVersionUID = -6112752608557916910L;

	private enum Mode {
		SIMPLE, NESTED;
	}

	/**
	 * Instance methods throw in NESTED mode, and only the per-thread instances are created NESTED.
	 */
	private Mode mode = null;

	private long start;
	private long stop;
	/**
	 * -1 marks a stopwatch not stopped since the last reset; getElapsed then reports live time.
	 */
	private long elapsed = -1;

	/**
	 * One nested-mode instance per thread, so nested timings from different threads never share a
	 * tree.
	 */
	private static final ThreadLocal<NestedStopwatch> TIMERS = new ThreadLocal<NestedStopwatch>() {
		@Override
		protected NestedStopwatch initialValue() {
			return new NestedStopwatch(Mode.NESTED);
		}
	};

	/**
	 * Timer that the next start nests under and the next stop must name; null when no timer is
	 * running.
	 */
	private NestedTimer current;
	private Map<String, NestedTimer> topLevel = new HashMap<String, NestedTimer>();

	public NestedStopwatch() {
		this(Mode.SIMPLE);
	}

	private NestedStopwatch(Mode mode) {
		this.mode = mode;
		if (mode == Mode.SIMPLE) {
			// Simple stopwatches start timing at construction; nested ones skip reset because it
			// throws in that mode.
			reset();
		}
	}

	public long reset() {
		if (mode == Mode.NESTED) {
			throw new IllegalStateException("This method cannot be used in Nested mode.");
		}
		this.start = System.currentTimeMillis();
		this.elapsed = -1;
		// Always returns -1, the not-yet-stopped marker.
		return this.elapsed;
	}

	public long stop() {
		if (mode == Mode.NESTED) {
			throw new IllegalStateException("This method cannot be used in Nested mode.");
		}
		this.stop = System.currentTimeMillis();
		elapsed = stop - start;
		return elapsed;
	}

	public long getElapsed() {
		if (mode == Mode.NESTED) {
			throw new IllegalStateException("This method cannot be used in Nested mode.");
		}
		if (elapsed == -1) {
			// Still running: started at 1000 and read at 1250 gives 250 without stopping.
			return System.currentTimeMillis() - start;
		}
		return elapsed;
	}

	@Override
	public String toString() {
		return Time.getLoggingElapsedTimeLongString(getElapsed());
	}

	public static void start(String name) {
		NestedStopwatch timer = TIMERS.get();
		// With no running timer the name is top-level: created at level 0 on first use, otherwise
		// restarted so its stats keep adding up.
		if (timer.current == null) {
			NestedTimer subTimer = timer.topLevel.get(name);
			if (subTimer == null) {
				timer.current = new NestedTimer(name, 0);
				timer.topLevel.put(name, timer.current);
			} else {
				timer.current = subTimer;
				timer.current.restart();
			}
		} else {
			timer.current = timer.current.startChild(name);
		}
	}

	public static NestedTimer stop(String name) {
		NestedStopwatch timer = TIMERS.get();
		// Stops must mirror starts in reverse order; stopping an outer timer while an inner one
		// runs throws.
		if (!timer.current.getName().equals(name)) {
			throw new IllegalStateException("Error, " + name + " is not the current timer: " + timer.current.getName());
		}
		NestedTimer temp = timer.current;
		temp.stop();
		// Returning to the parent makes the next start nest beside the stopped timer; after a
		// top-level stop, current is null again.
		timer.current = temp.parent;
		return temp;
	}

	public static void clear() {
		NestedStopwatch timer = TIMERS.get();
		// Drops only this thread's trees.
		timer.current = null;
		timer.topLevel.clear();
	}

	public static String printTops() {
		StringBuilder str = new StringBuilder();
		NestedStopwatch timer = TIMERS.get();
		// HashMap order, so top-level timers print in no fixed order; children print in creation
		// order.
		for (NestedTimer nt : timer.topLevel.values()) {
			nt.toString(str);
		}
		return str.toString();
	}

	public static class NestedTimer {
		private int level;
		private String name;
		private long startTime;
		private long duration = 0;
		private long maxDuration = 0;
		/**
		 * Starts at Long.MAX_VALUE so the first stop always sets it.
		 */
		private long minDuration = Long.MAX_VALUE;
		private long runCount = 0;

		private NestedTimer parent;

		public NestedTimer getParent() {
			return parent;
		}

		private List<NestedTimer> children = new ArrayList<NestedTimer>();

		protected NestedTimer(String name, int level) {
			startTime = System.currentTimeMillis();
			this.name = name;
			this.level = level;
		}

		protected void restart() {
			startTime = System.currentTimeMillis();
		}

		protected NestedTimer startChild(String name) {
			// Linear search by name; a match is reused with a fresh startTime, keeping its
			// accumulated stats.
			for (NestedTimer child : children) {
				if (child.getName().equals(name)) {
					child.startTime = System.currentTimeMillis();
					return child;
				}
			}
			NestedTimer child = new NestedTimer(name, level + 1);
			children.add(child);
			child.parent = this;
			return child;
		}

		protected void stop() {
			long millis = System.currentTimeMillis() - startTime;
			if (millis > maxDuration) {
				maxDuration = millis;
			}
			if (millis < minDuration) {
				minDuration = millis;
			}

			duration += millis;
			// isStopped relies on this zero marker.
			startTime = 0; // indicate the timer is now stopped
			runCount++; // keep up with the total runs
		}

		public boolean isStopped() {
			return (startTime == 0);
		}

		public long getElapsed() {
			// Live time is returned only while running before any nonzero duration is recorded;
			// otherwise the accumulated total, e.g. 40 after runs of 15 and 25.
			if (startTime > 0 && duration < 1) {
				return System.currentTimeMillis() - startTime;
			}
			return duration;
		}

		@Override
		public String toString() {
			StringBuilder str = new StringBuilder();
			toString(str);
			return str.toString();
		}

		public void toString(StringBuilder str) {
			// Two spaces per nesting level indent the tree.
			for (int i = 0; i < level; i++) {
				str.append("  ");
			}
			String displayName = Formatter.padRight(name, 30);
			// Names longer than 30 characters are cut to 30.
			if (displayName.length() > 30) {
				displayName = displayName.substring(0, 30);
			}
			String runCountString = Formatter.padLeft(String.valueOf(runCount), 4);
			str.append(displayName).append(runCountString);
			if (runCount > 1) {
				// Integer division: 45ms over 4 runs prints 11ms avg.
				long avgDuration = duration / runCount;
				str.append(" runs, time: ").append(avgDuration).append("ms (avg)");
				str.append(", max: ").append(maxDuration).append("ms");
				str.append(", min: ").append(minDuration).append("ms\n");
			} else {
				str.append(" run  ").append(duration).append("ms\n");
			}
			for (NestedTimer child : children) {
				child.toString(str);
			}
		}

		public String getName() {
			return name;
		}
	}

	/**
	 * For testing only
	 */
	public static void main(String[] args) throws Exception {
		NestedStopwatch stopw;

		// Set true to exercise simple mode instead of the nested example.
		boolean testSimple = false;

		if (testSimple) {
			System.out.println();
			System.out.println("starting stop watch and sleeping for 1500ms");
			stopw = new NestedStopwatch();
			Thread.sleep(1500);
			System.out.println("Total elapsed time is " + stopw.stop() + "ms");
			System.out.println("Friendly time is " + stopw);
			stopw = new NestedStopwatch();
			System.out.println();
			System.out.println("starting stop watch and sleeping for 4500ms");
			Thread.sleep(4500);
			System.out.println("Total elapsed time is " + stopw.stop() + "ms");
			System.out.println("Friendly time is " + stopw);
		}

		if (!testSimple) {
			// example of use
			int i = 0;
			// Five passes of total, each with op1 and ten op2-1/op2-2 pairs under op2, so op2-1
			// ends with 50 runs.
			while (i++ < 5) {
				NestedStopwatch.start("total");
				ThreadUtils.delay(10);
				NestedStopwatch.start("op1");
				ThreadUtils.delay(10);
				NestedStopwatch.stop("op1");
				NestedStopwatch.start("op2");
				ThreadUtils.delay(10);
				int j = 0;
				while (j++ < 10) {
					NestedStopwatch.start("op2-1");
					ThreadUtils.delay(10);
					NestedStopwatch.stop("op2-1");
					NestedStopwatch.start("op2-2");
					ThreadUtils.delay(10);
					NestedStopwatch.stop("op2-2");
				}
				NestedStopwatch.stop("op2");
				System.out.println(NestedStopwatch.stop("total"));
			}
		}

	}

}
