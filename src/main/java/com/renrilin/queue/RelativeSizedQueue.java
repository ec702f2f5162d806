package com.renrilin.queue;

import java.util.concurrent.BlockingQueue;

/**
 * A blocking queue bounded by the total size of its items ({@link ISized#size()}) rather than by their number.
 */
public interface RelativeSizedQueue<T extends ISized> extends BlockingQueue<T> {

	/** The total size of the items queued. */
	long getRelativeSize();
}
