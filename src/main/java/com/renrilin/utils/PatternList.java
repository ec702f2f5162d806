package com.renrilin.utils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Regular expressions, in the order they were added, that paths are matched against. A pattern
 * matches when it matches the whole path.
 */
public class PatternList implements IPatternList {

	private final Map<String, Pattern> patterns = new LinkedHashMap<String, Pattern>();

	public PatternList() {
	}

	public PatternList(String pattern) {
		addPattern(pattern);
	}

	public synchronized void addPattern(String pattern) {
		if (!patterns.containsKey(pattern)) {
			patterns.put(pattern, Pattern.compile(pattern));
		}
	}

	public void addPatterns(IPatternList list) {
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

	@Override
	public synchronized String toString() {
		return patterns.keySet().toString();
	}
}
