/*
 * A LinkedHashMap keyed by the expression text keeps each compiled Pattern once, in the order it
 * was added. Every method that touches the map locks the list. getPatternStrings returns a copy,
 * so a caller can iterate it while the list changes. equals and hashCode compare the set of texts,
 * so order does not matter.
 */
package com.renrilin.utils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Regular expressions, in the order they were added, that paths are matched against. A pattern
 * matches when it matches the whole path.
 */
public class PatternList implements IPatternList, Serializable {

	private static final long serialVersionUID = 5571425431425316201L;

	private final Map<String, Pattern> patterns = new LinkedHashMap<String, Pattern>();

	public PatternList() {
	}

	public PatternList(String pattern) {
		addPattern(pattern);
	}

	public synchronized void addPattern(String pattern) {
		if (!patterns.containsKey(pattern)) {
			// Only texts not yet present are compiled, so adding a duplicate does nothing; an
			// invalid expression throws PatternSyntaxException before put, so nothing is added.
			patterns.put(pattern, Pattern.compile(pattern));
		}
	}

	public void addPatterns(IPatternList list) {
		// getPatternStrings is called once, and the loop then locks only this list, once per
		// pattern.
		for (String pattern : list.getPatternStrings()) {
			addPattern(pattern);
		}
	}

	public synchronized void removePattern(String pattern) {
		patterns.remove(pattern);
	}

	public synchronized boolean contains(String pattern) {
		return patterns.containsKey(pattern);
	}

	public synchronized int size() {
		return patterns.size();
	}

	public synchronized List<String> getPatternStrings() {
		return new ArrayList<String>(patterns.keySet());
	}

	public synchronized boolean match(String path) {
		for (Pattern pattern : patterns.values()) {
			if (pattern.matcher(path).matches()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * True when a pattern matches the file's path (with '/' separators) or its name.
	 */
	public boolean match(java.io.File file) {
		// e.g. C:\data\a.txt is tried first as "C:/data/a.txt" and then as "a.txt", so a pattern
		// written for the name alone still matches.
		return match(file.getPath().replace('\\', '/')) || match(file.getName());
	}

	/**
	 * Equal to a list of the same class with the same patterns, in any order.
	 */
	@Override
	public boolean equals(Object o) {
		return o != null && o.getClass() == getClass()
				&& new HashSet<String>(getPatternStrings()).equals(new HashSet<String>(((PatternList) o).getPatternStrings()));
	}

	@Override
	public int hashCode() {
		return new HashSet<String>(getPatternStrings()).hashCode();
	}

	@Override
	public synchronized String toString() {
		return patterns.keySet().toString();
	}
}
