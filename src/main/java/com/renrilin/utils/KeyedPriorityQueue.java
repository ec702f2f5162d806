/*
 * The same items sit in two structures: a TreeSet orders them and a HashMap finds them by key.
 * Every changing method updates both, so size() can read the map alone.
 */
package com.renrilin.utils;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeSet;

/**
 * A priority queue that holds at most one item per key: adding an item whose key is already queued replaces the
 * queued one. Items are taken in their natural order (smallest first), which must be total (only items with equal
 * keys compare equal). Not thread-safe.
 */
public class KeyedPriorityQueue<T extends KeyedPriorityQueue.IKeyed & Comparable<? super T>> {

	/** An item of the queue, found by its key. */
	public interface IKeyed {

		Object getKey();
	}

	private final TreeSet<T> queue = new TreeSet<>();
	private final Map<Object, T> byKey = new HashMap<>();

	/** Adds the item, replacing a queued item of the same key. */
	public boolean add(T item) {
		// The old item must leave the TreeSet before the new one enters; otherwise an item that
		// compares equal would make TreeSet.add return false and keep the old item in the set
		// while the map holds the new one.
		remove(item.getKey());
		byKey.put(item.getKey(), item);
		return queue.add(item);
	}

	public boolean offer(T item) {
		return add(item);
	}

	/** The first item, or null when empty. */
	public T peek() {
		return queue.isEmpty() ? null : queue.first();
	}

	/** Removes and returns the first item, or null when empty. */
	public T poll() {
		T item = queue.pollFirst();
		if (item != null) {
			byKey.remove(item.getKey());
		}
		return item;
	}

	/** The queued item of the key, or null. */
	public T get(Object key) {
		return byKey.get(key);
	}

	/** Removes the item of the key; returns it, or null when none was queued. */
	public T remove(Object key) {
		T item = byKey.remove(key);
		if (item != null) {
			queue.remove(item);
		}
		return item;
	}

	public int size() {
		return byKey.size();
	}
}
