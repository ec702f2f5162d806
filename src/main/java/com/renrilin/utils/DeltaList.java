/*
 * Entries are matched by equals through contains, so each direction costs the product of the two
 * sizes. Duplicates count by presence only, e.g. original [a] and current [a, a] give no
 * additions, because a is already in original.
 */
package com.renrilin.utils;

import java.util.ArrayList;
import java.util.List;

/**
 * What changed from one list to another: the entries added and the entries removed.
 */
public class DeltaList<T> {

	private final List<T> additions = new ArrayList<T>();
	private final List<T> removals = new ArrayList<T>();

	/**
	 * @param original the list before
	 * @param current the list after
	 */
	public DeltaList(List<T> original, List<T> current) {
		for (T t : current) {
			if (!original.contains(t)) {
				additions.add(t);
			}
		}
		for (T t : original) {
			if (!current.contains(t)) {
				removals.add(t);
			}
		}
	}

	public List<T> getAdditions() {
		return additions;
	}

	public List<T> getRemovals() {
		return removals;
	}
}
