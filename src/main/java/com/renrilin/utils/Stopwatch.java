/*
 * start is taken when the object is made. elapsed doubles as a stopped flag: -1 means running, so
 * getElapsed measures live; any other value is returned as it stands. A second stop measures again
 * from the same start, e.g. stop at 100 ms and again at 250 ms gives 250.
 */
package com.renrilin.utils;

import java.io.Serializable;

/**
 * Measures elapsed time in milliseconds. It runs from its creation until stop(); reset() starts it
 * over.
 */
public class Stopwatch implements Serializable {

	private static final long serialVersionUID = -2475838420137474917L;

	private long start = System.currentTimeMillis();
	/** -1 while running */
	private long elapsed = -1;

	/**
	 * Stops the watch; getElapsed() then keeps the time until now.
	 * 
	 * @return the elapsed time
	 */
	public long stop() {
		elapsed = System.currentTimeMillis() - start;
		return elapsed;
	}

	/**
	 * Starts the watch over from now.
	 * 
	 * @return the time elapsed before the reset, never negative
	 */
	public long reset() {
		long before = getElapsed();
		start = System.currentTimeMillis();
		elapsed = -1;
		return before;
	}

	/**
	 * @return the time since the start, or from the start to the stop once stopped
	 */
	public long getElapsed() {
		return elapsed < 0 ? System.currentTimeMillis() - start : elapsed;
	}

	@Override
	public String toString() {
		return Time.getLoggingElapsedTimeLongString(getElapsed());
	}
}
