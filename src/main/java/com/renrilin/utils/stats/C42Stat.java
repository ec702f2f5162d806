/*
 * Each statistic is an anonymous subclass made by a factory method; the aggregator feeds it
 * through the package-private update and reads it through value when it logs. The summing and
 * windowed kinds are synchronized, so updates and reads on different threads don't interleave. A
 * constant ignores every update.
 */
package com.renrilin.utils.stats;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * One statistic of a group that {@link C42StatAggregator} logs: a sum, an average rate, a moving average or maximum
 * over the last values, or a constant. Values come in through {@link #update(double)}.
 */
public abstract class C42Stat {

	private final String name;

	protected C42Stat(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	abstract void update(double value);

	/** The value to log at the given time (ms). */
	abstract double value(long nowMs);

	/** The sum of all values, divided by scale when logged. */
	public static C42Stat sum(String name, double scale) {
		return new C42Stat(name) {
			private double total;

			@Override
			synchronized void update(double value) {
				total += value;
			}

			@Override
			synchronized double value(long nowMs) {
				// Scale only divides the reported value; the running total stays unscaled.
				return total / scale;
			}
		};
	}

	public static C42Stat sum(String name) {
		return sum(name, 1);
	}

	/** The sum of all values per period (ms) since the statistic was made. */
	public static C42Stat averageRate(String name, long periodMs) {
		// The start is the creation time, so the rate averages over the statistic's whole life,
		// not the last interval.
		final long start = System.currentTimeMillis();
		return new C42Stat(name) {
			private double total;

			@Override
			synchronized void update(double value) {
				total += value;
			}

			@Override
			synchronized double value(long nowMs) {
				// A total of 500 after 10000 ms with a period of 1000 gives 50 per period; the
				// floor of 1 ms keeps a read in the creation millisecond from dividing by zero.
				return total * periodMs / Math.max(1, nowMs - start);
			}
		};
	}

	/** The average of the last window values. */
	public static C42Stat averageSize(String name, int window) {
		return new Windowed(name, window) {
			@Override
			double of(Deque<Double> values) {
				return values.stream().mapToDouble(Double::doubleValue).average().orElse(0);
			}
		};
	}

	/** The largest of the last window values. */
	public static C42Stat max(String name, int window) {
		return new Windowed(name, window) {
			@Override
			double of(Deque<Double> values) {
				return values.stream().mapToDouble(Double::doubleValue).max().orElse(0);
			}
		};
	}

	public static C42Stat constant(String name, double value) {
		return new C42Stat(name) {
			@Override
			void update(double ignored) {
			}

			@Override
			double value(long nowMs) {
				return value;
			}
		};
	}

	/**
	 * Keeps at most window of the newest values, oldest first; a window of 0 or less leaves it
	 * empty, and an empty window reports 0.
	 */
	private abstract static class Windowed extends C42Stat {
		private final int window;
		private final Deque<Double> values = new ArrayDeque<>();

		Windowed(String name, int window) {
			super(name);
			this.window = window;
		}

		abstract double of(Deque<Double> values);

		@Override
		synchronized void update(double value) {
			values.addLast(value);
			// One removal is enough, since the deque grows by one value per update.
			if (values.size() > window) {
				values.removeFirst();
			}
		}

		@Override
		synchronized double value(long nowMs) {
			return of(values);
		}
	}
}
