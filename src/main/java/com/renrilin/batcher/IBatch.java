/*
 * TimedBatcher compares both size() and numItems() with its limits after each add.
 */
package com.renrilin.batcher;

import java.util.List;

/**
 * Items gathered to be handled together: how many, and their total size.
 */
public interface IBatch<T> {

	long size();

	int numItems();

	List<T> getBatchItems();

	void add(T item);
}
