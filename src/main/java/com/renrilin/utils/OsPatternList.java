/*
 * The inherited PatternList holds the patterns for every OS. An EnumMap holds one extra
 * PatternList per OS, made on the first addPattern for that OS. match tries the inherited list
 * first and then only the list of the OS given by SystemProperties.getOs(). Per-OS changes lock
 * this object, and so do the inherited synchronized methods.
 */
package com.renrilin.utils;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/**
 * A pattern list with patterns for every OS, plus patterns that apply only on one OS. A path
 * matches when a pattern for every OS, or one for the OS this runs on, matches it. size(),
 * contains() and getPatternStrings() are about the patterns for every OS.
 */
public class OsPatternList extends PatternList {

	private static final long serialVersionUID = -1935049385342375930L;

	/**
	 * A per-OS list emptied by removePattern stays in the map; it then matches nothing.
	 */
	private final Map<Os, PatternList> osPatterns = new EnumMap<Os, PatternList>(Os.class);

	public OsPatternList() {
	}

	public OsPatternList(String pattern) {
		super(pattern);
	}

	public synchronized void addPattern(String pattern, Os os) {
		PatternList list = osPatterns.get(os);
		if (list == null) {
			list = new PatternList();
			osPatterns.put(os, list);
		}
		list.addPattern(pattern);
	}

	public synchronized void removePattern(String pattern, Os os) {
		PatternList list = osPatterns.get(os);
		if (list != null) {
			list.removePattern(pattern);
		}
	}

	/**
	 * Adds the patterns of the list; those of another OsPatternList keep their OS.
	 */
	@Override
	public void addPatterns(IPatternList list) {
		super.addPatterns(list);
		if (list instanceof OsPatternList) {
			Map<Os, PatternList> others;
			synchronized (list) {
				// The other list's map is copied under that list's lock, and the patterns are
				// added after the lock is released, so this list's lock is never taken while the
				// other's is held.
				others = new EnumMap<Os, PatternList>(((OsPatternList) list).osPatterns);
			}
			for (Map.Entry<Os, PatternList> e : others.entrySet()) {
				for (String pattern : e.getValue().getPatternStrings()) {
					addPattern(pattern, e.getKey());
				}
			}
		}
	}

	/**
	 * @return the patterns that apply only on the OS
	 */
	public synchronized List<String> getPatternStrings(Os os) {
		PatternList list = osPatterns.get(os);
		return list != null ? list.getPatternStrings() : new ArrayList<String>();
	}

	@Override
	public boolean equals(Object o) {
		// super.equals has already checked that o has the same class, so the cast below holds;
		// each OS's patterns are then compared as sets, so their order does not matter.
		if (!super.equals(o)) {
			return false;
		}
		for (Os os : Os.values()) {
			if (!new HashSet<String>(getPatternStrings(os)).equals(new HashSet<String>(((OsPatternList) o).getPatternStrings(os)))) {
				return false;
			}
		}
		return true;
	}

	@Override
	public boolean match(String path) {
		if (super.match(path)) {
			return true;
		}
		PatternList list;
		synchronized (this) {
			// Only the running OS's list is consulted, e.g. on Linux a Windows-only pattern never
			// matches.
			list = osPatterns.get(SystemProperties.getOs());
		}
		return list != null && list.match(path);
	}

	@Override
	public synchronized String toString() {
		return super.toString() + (osPatterns.isEmpty() ? "" : " " + osPatterns);
	}
}
