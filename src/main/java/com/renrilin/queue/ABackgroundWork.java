/*
 * An abstract work item holding an optional name, which is null with the no-argument constructor,
 * and an enqueue timestamp. The timestamp setter is package-private, so only classes in this
 * package can stamp it; the timestamp stays 0 until then.
 */
package com.renrilin.queue;

/**
 * Work for a BackgroundWorkQueue. The queue stamps each item when it is enqueued, so that items of equal priority run
 * in the order they came in; getId() names the item in the worker thread's name while it runs.
 */
public abstract class ABackgroundWork implements IBackgroundWork {

	private final String workName;
	private long enqueueTimestamp;

	public ABackgroundWork() {
		this(null);
	}

	public ABackgroundWork(String workName) {
		this.workName = workName;
	}

	public abstract String getId();

	public String getWorkName() {
		return workName;
	}

	public long getEnqueueTimestamp() {
		return enqueueTimestamp;
	}

	void setEnqueueTimestamp(long enqueueTimestamp) {
		this.enqueueTimestamp = enqueueTimestamp;
	}
}
