/*
 * Contract for queued background tasks: a priority for ordering, a validity check and the work
 * itself.
 */
package com.renrilin.queue;

/**
 *         <p>
 *         Interface to define background thread work to be enqueued and processed asynchronously within a thread pool.
 *         </p>
 */
public interface IBackgroundWork {

	public void performWork();

	public boolean isValid();

	public int getPriority();
}
