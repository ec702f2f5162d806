package com.renrilin.config;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

/**
 * A set that allows replacement of items.
 */
public class ConfigSet<E extends IConfigComponent> {
	private static final long serialVersionUID = -5548463403047066332L;

	/**
	 * Membership is decided by the elements' ordering, so two items that compare as equal count as
	 * one entry even when they are different objects.
	 */
	protected final TreeSet<E> set = new TreeSet<E>();

	public synchronized boolean add(E o) {
		assert o instanceof ConfigComparable : "ConfigSet item must be ConfigComparable - o=" + o;
		return set.add(o);
	}

	public synchronized boolean remove(E o) {
		assert o instanceof ConfigComparable : "ConfigSet item must be ConfigComparable - o=" + o;
		return set.remove(o);
	}

	public synchronized void clear() {
		set.clear();
	}

	/**
	 * Sometimes we want to add an object that has the same "key" as an object that already exists in the set. This
	 * function can be used to replace an existing entry for an object with a new one.
	 * 
	 * @param o
	 */
	public synchronized void replace(E o) {
		// raw cast - items in this set are expected to be ConfigComparable
		ConfigComparable<?> c = (ConfigComparable) o;
		// An item whose comparable is not valid leaves the set untouched.
		if (c.isComparableValid()) {
			// TreeSet.add keeps an existing equal element, so the old one must be removed first
			// for the new object to take its place.
			set.remove(o);
			set.add(o);
		}
	}

	public synchronized int size() {
		return set.size();
	}

	public synchronized List<IConfigComponent> list() {
		// A copy in sort order; later changes to the set do not show in it.
		return new ArrayList<IConfigComponent>(set);
	}
}
