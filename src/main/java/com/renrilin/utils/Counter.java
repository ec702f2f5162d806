/*
 * Callers feed amounts through add. An interval closes on the first add made at least interval
 * milliseconds after the interval began; that add turns the summed amount into a rate and opens a
 * new interval at its own time. Each closed rate first passes the discard count and then enters a
 * sliding window of at most numForAverage values, which getAverageRate averages. All state is
 * guarded by the object's monitor. reset returns to the state before the first add but keeps
 * interval, numForAverage and numToThrowAway.
 */
package com.renrilin.utils;

import java.util.LinkedList;

/**
 * Measures a rate (units per second) from the amounts added to it. The amounts are summed over
 * intervals of the given length; each interval that ends gives one rate, and the average rate is
 * the mean of the last numForAverage of them.
 */
public class Counter {

	private final long interval;
	private final int numForAverage;
	private final LinkedList<Double> rates = new LinkedList<Double>();
	private int numToThrowAway;
	private int numThrownAway;
	private long intervalStart = -1;
	private long intervalCount;
	private Double lastRate;

	/**
	 * @param interval the length of one interval in milliseconds
	 * @param numForAverage how many interval rates the average covers
	 */
	public Counter(long interval, int numForAverage) {
		this.interval = interval;
		this.numForAverage = numForAverage;
	}

	/**
	 * The first n interval rates after a reset are left out of the average.
	 */
	public synchronized void setNumToThrowAway(int n) {
		this.numToThrowAway = n;
	}

	public void add(long amount) {
		add(amount, System.currentTimeMillis());
	}

	public synchronized void add(long amount, long now) {
		if (intervalStart < 0) {
			// -1 means no interval is open; the first add opens one at its own time.
			intervalStart = now;
		}
		intervalCount += amount;
		long elapsed = now - intervalStart;
		if (elapsed >= interval) {
			// The real elapsed time is used, and it may exceed interval: e.g. 500 units over 2000
			// ms with interval 1000 gives 500 * 1000.0 / 2000 = 250 per second.
			lastRate = intervalCount * 1000.0 / elapsed;
			if (numThrownAway < numToThrowAway) {
				numThrownAway++;
			} else {
				rates.add(lastRate);
				// The oldest rate falls off once the window exceeds numForAverage, e.g. with 3, a
				// fourth rate drops the first.
				if (rates.size() > numForAverage) {
					rates.removeFirst();
				}
			}
			intervalStart = now;
			intervalCount = 0;
		}
	}

	/**
	 * @return the rate of the last interval that ended or, before one has ended, the rate so far
	 */
	public synchronized double getRate() {
		if (lastRate != null) {
			return lastRate;
		}
		long elapsed = System.currentTimeMillis() - intervalStart;
		// Gives 0 rather than dividing when nothing has been added yet or when no time has passed
		// since the first add.
		return intervalStart < 0 || elapsed <= 0 ? 0 : intervalCount * 1000.0 / elapsed;
	}

	/**
	 * @return the mean of the last interval rates or, before one is there, getRate()
	 */
	public synchronized double getAverageRate() {
		if (rates.isEmpty()) {
			return getRate();
		}
		double sum = 0;
		for (double rate : rates) {
			sum += rate;
		}
		return sum / rates.size();
	}

	public synchronized void reset() {
		rates.clear();
		numThrownAway = 0;
		intervalStart = -1;
		intervalCount = 0;
		lastRate = null;
	}
}
