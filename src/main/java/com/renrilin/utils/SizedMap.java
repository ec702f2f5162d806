/*
 * Access order, the third super argument true, makes get move an entry to the end. LinkedHashMap
 * asks removeEldestEntry after each put, so the least recently read or written entry goes once
 * size exceeds maxSize. e.g. with maxSize 2, put a, put b, get a, put c drops b.
 */
package com.renrilin.utils;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A map that holds at most maxSize entries: adding one more drops the entry used least recently.
 */
public class SizedMap<K, V> extends LinkedHashMap<K, V> {

	private static final long serialVersionUID = 7207612520932520391L;

	private final int maxSize;

	public SizedMap(int maxSize) {
		super(16, 0.75f, true);
		this.maxSize = maxSize;
	}

	@Override
	protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
		return size() > maxSize;
	}
}
