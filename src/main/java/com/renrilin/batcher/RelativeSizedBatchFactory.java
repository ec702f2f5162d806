/*
 * Each newBatch call gives a fresh anonymous batch that keeps a running total of item.size() as
 * items are added.
 */
package com.renrilin.batcher;

import com.renrilin.queue.ISized;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Batches whose size is the sum of their items' own sizes.
 */
public class RelativeSizedBatchFactory<T extends ISized> implements IBatchFactory<T> {

	@Override
	public IBatch<T> newBatch() {
		return new IBatch<T>() {
			private final List<T> items = new ArrayList<>();
			private long size;

			@Override
			public long size() {
				return size;
			}

			@Override
			public int numItems() {
				return items.size();
			}

			@Override
			public List<T> getBatchItems() {
				// A read-only view, so items enter only through add and the total stays in step
				// with the list.
				return Collections.unmodifiableList(items);
			}

			@Override
			public void add(T item) {
				items.add(item);
				size += item.size();
			}
		};
	}
}
