/*
 * Combines a PathSet with up to three exclusion pattern lists to decide whether a path is taken. A
 * path must first be selected by the set and then pass the user and system patterns. The host
 * patterns apply only when the caller says the destination is hosted. The set and any of the lists
 * may be null, meaning no selection or no exclusions. The collection methods filter the set's own
 * lists and never apply the host patterns.
 */
package com.renrilin.io.path;

import com.renrilin.utils.PatternList;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * What a backup set takes: the paths selected in its PathSet, less those matching the user's or the system's
 * exclusion patterns. The host exclusions apply only when backing up to a hosted (cloud) destination.
 */
public class PathSelectionRules implements Serializable {

	private static final long serialVersionUID = -5371536779123316245L;

	/**
	 * Why a path is left out: by a system pattern (not shown to the user) or by a user pattern (shown).
	 */
	public enum SelectedCode {
		EXCLUDED_HIDDEN, EXCLUDED_VISIBLE
	}

	private final PathSet pathSet;

	private final PatternList userExcludes;

	private final PatternList systemExcludes;

	private final PatternList hostExcludes;

	public PathSelectionRules(PathSet pathSet, PatternList userExcludes, PatternList systemExcludes) {
		// With no host patterns, isExcludedForHost is always false.
		this(pathSet, userExcludes, systemExcludes, null);
	}

	public PathSelectionRules(PathSet pathSet, PatternList userExcludes, PatternList systemExcludes, PatternList hostExcludes) {
		this.pathSet = pathSet;
		this.userExcludes = userExcludes;
		this.systemExcludes = systemExcludes;
		this.hostExcludes = hostExcludes;
	}

	/** The selected and deselected entries, whatever the patterns say; null when there is none. */
	public PathSet getPathSet() {
		return pathSet;
	}

	public boolean isEmpty() {
		return pathSet == null || pathSet.isEmpty();
	}

	/**
	 * The selected entries of the path set that no pattern excludes.
	 */
	public Collection<Path> getAllSelectedPaths() {
		// A missing path set gives an empty list rather than null.
		return notExcluded(pathSet != null ? pathSet.getAllSelectedPaths() : new ArrayList<Path>());
	}

	/**
	 * The top-level selected entries of the path set that no pattern excludes.
	 */
	public Collection<Path> getTopLevelSelectedPaths() {
		return notExcluded(pathSet != null ? pathSet.getTopLevelSelectedPaths() : new ArrayList<Path>());
	}

	private List<Path> notExcluded(List<Path> paths) {
		List<Path> result = new ArrayList<Path>();
		for (Path path : paths) {
			// Only each entry's own compare path goes to the patterns; entries below an excluded
			// directory stay unless the patterns match their own paths too.
			if (!isExcluded(path)) {
				result.add(path);
			}
		}
		return result;
	}

	/**
	 * Selected by the path set and not excluded.
	 */
	public boolean isSelected(Path path) {
		// E.g. with "/a/" selected in the set and a user pattern matching "/a/tmp/", "/a/tmp/" is
		// within the path set but is not selected here.
		return isWithinPathSet(path) && !isExcluded(path);
	}

	/**
	 * Selected by the path set, whatever the exclusions say.
	 */
	public boolean isWithinPathSet(Path path) {
		return pathSet != null && pathSet.isSelected(path);
	}

	/**
	 * Matched by a user or a system exclusion pattern.
	 */
	public boolean isExcluded(Path path) {
		return matches(userExcludes, path) || matches(systemExcludes, path);
	}

	/**
	 * Excluded by the user or system patterns, or, when the destination is hosted, by the host patterns.
	 */
	public boolean isExcluded(Path path, boolean hosted) {
		// The host patterns are consulted only when hosted is true and the user and system
		// patterns have not already excluded the path.
		return isExcluded(path) || (hosted && isExcludedForHost(path));
	}

	public boolean isExcludedForHost(Path path) {
		return matches(hostExcludes, path);
	}

	private static boolean matches(PatternList patterns, Path path) {
		// A null list matches nothing, and directories are matched with their trailing '/'.
		return patterns != null && patterns.match(path.getComparePath());
	}

	@Override
	public String toString() {
		return "PathSelectionRules[pathSet = " + pathSet + ", userExcludes = " + userExcludes + "]";
	}
}
