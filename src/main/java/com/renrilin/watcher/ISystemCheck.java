package com.renrilin.watcher;

/**
 * A check that SystemWatcher runs once its delay has passed since it was added.
 */
public interface ISystemCheck {

	/**
	 * @return the time in milliseconds to wait, from when the check was added, before it runs
	 */
	long getDelay();

	/**
	 * Runs the check.
	 * 
	 * @return true to have the check run again after its delay, false to drop it
	 */
	boolean performCheck();
}
