/*
 * Models one chosen path in a system-neutral form. Every constructor goes through getComparePath,
 * so backslashes become '/' and a directory always ends with '/'. The safe path, parent, name and
 * file id are derived from that stored string on each call. Only the selection, undetermined flag
 * and plan uid change after construction. contains, compareTo and equals all work on the compare
 * path, so a directory's trailing '/' is what keeps "/a/" apart from "/ab". Case is folded only in
 * contains, by the running system, and never in compareTo, equals or hashCode.
 */
package com.renrilin.io.path;

import com.renrilin.keys.PlanUid;
import com.renrilin.utils.Os;
import com.renrilin.utils.SystemProperties;

import java.io.File;
import java.io.Serializable;

/**
 * A file or directory path chosen for backup or restore, with '/' as separator. The compare path of a directory ends
 * with '/' ("/Users/joe/"), the safe path never does except for a root ("/Users/joe", "/", "C:/"). A path is selected
 * (included) unless set otherwise; undetermined marks a path whose selection is not decided yet.
 */
public class Path implements Serializable, Comparable<Path> {

	private static final long serialVersionUID = 4623590872651052813L;

	private final String comparePath;

	private final boolean directory;

	private boolean selected = true;

	/**
	 * Only a flag here; PathSet.resolveUndeterminedPaths replaces entries that carry it.
	 */
	private boolean undetermined;

	/** The backup plan the path belongs to, when a restore job says so */
	private PlanUid planUid;

	public Path(String path, boolean directory) {
		this.comparePath = getComparePath(path, directory);
		this.directory = directory;
	}

	public Path(File file) {
		this(file.getAbsolutePath(), file.isDirectory());
	}

	/**
	 * The path with '/' separators, ending with '/' when it is a directory.
	 */
	public static String getComparePath(String path, boolean directory) {
		// Only backslashes are rewritten, e.g. ("C:\\Users\\joe", true) gives "C:/Users/joe/"; a
		// directory path that already ends with '/' gets no second one.
		String comparePath = path.replace('\\', '/');
		if (directory && !comparePath.endsWith("/")) {
			comparePath += "/";
		}
		return comparePath;
	}

	/**
	 * The path with '/' separators and no trailing '/', except for a root such as "/" or "C:/".
	 */
	public static String getSafePath(String path) {
		String safePath = path.replace('\\', '/');
		// Strips every trailing '/' but stops at a root: "/Users/joe//" gives "/Users/joe", "C:/"
		// stays "C:/", and "//" stops at "/".
		while (safePath.endsWith("/") && !isRoot(safePath)) {
			safePath = safePath.substring(0, safePath.length() - 1);
		}
		return safePath;
	}

	/**
	 * The compare path of the parent directory (ending with '/'), or null for a root.
	 */
	public static String getParentPath(String path) {
		String safePath = getSafePath(path);
		if (isRoot(safePath)) {
			return null;
		}
		// E.g. "/Users/joe/" gives the safe path "/Users/joe", the last '/' at index 6, and so
		// "/Users/"; "/Users" gives "/"; a bare name such as "joe" has no '/' and gives null, as a
		// root does.
		int index = safePath.lastIndexOf('/');
		if (index < 0) {
			return null;
		}
		return safePath.substring(0, index + 1);
	}

	private static boolean isRoot(String safePath) {
		// A drive root matches with or without its '/', so both "C:" and "C:/" count; besides "/",
		// no other form does.
		return safePath.equals("/") || safePath.matches("[A-Za-z]:/?");
	}

	public String getComparePath() {
		return comparePath;
	}

	public String getSafePath() {
		return getSafePath(comparePath);
	}

	public String getParentPath() {
		return getParentPath(comparePath);
	}

	/**
	 * The last name in the path; the whole path for a root.
	 */
	public String getName() {
		String safePath = getSafePath();
		if (isRoot(safePath)) {
			return safePath;
		}
		// Takes what follows the last '/', e.g. "/Users/joe/" gives "joe".
		return safePath.substring(safePath.lastIndexOf('/') + 1);
	}

	public FileId getFileId() {
		// Computed from the safe path on each call; RestorePath overrides this to return a stored
		// id.
		return FileId.getFileId(getSafePath());
	}

	public PlanUid getPlanUid() {
		return planUid;
	}

	public void setPlanUid(PlanUid planUid) {
		this.planUid = planUid;
	}

	public boolean isDirectory() {
		return directory;
	}

	public boolean isSelected() {
		return selected;
	}

	public Path setSelected(boolean selected) {
		this.selected = selected;
		return this;
	}

	public boolean isUndetermined() {
		return undetermined;
	}

	public Path setUndetermined(boolean undetermined) {
		this.undetermined = undetermined;
		return this;
	}

	/**
	 * Paths are watched for changes when they are selected.
	 */
	public boolean isWatch() {
		// Same flag as isSelected; there is no separate watch state.
		return selected;
	}

	/**
	 * Names differ by case only on the file systems of Linux and Solaris; Windows and the Mac ignore case.
	 */
	public boolean isCaseSensitive() {
		// Read from the system on each call, so a Path has no OS of its own; PathSet keeps its own
		// os and SecurePathSet forces case sensitivity, so they can decide case differently from
		// this.
		Os os = SystemProperties.getOs();
		return os != Os.Windows && os != Os.Macintosh;
	}

	/**
	 * True when the given path is this path or lies in this directory, at any depth.
	 */
	public boolean contains(Path other) {
		String mine = comparePath;
		String theirs = other.getComparePath();
		if (!isCaseSensitive()) {
			mine = mine.toLowerCase();
			theirs = theirs.toLowerCase();
		}
		// A file contains only itself; a directory also contains every path its compare path
		// prefixes, and the trailing '/' keeps "/Users/joe/" from containing "/Users/joeb". On
		// Windows, "C:/Data/" contains "c:/data/x.txt".
		return mine.equals(theirs) || (directory && theirs.startsWith(mine));
	}

	public int compareTo(Path other) {
		// Plain String order with case counted on every system, so it can differ from PathSet's
		// order, which on Windows and the Mac follows lower-cased keys.
		return comparePath.compareTo(other.comparePath);
	}

	/**
	 * Equal paths have the same compare path and the same selection.
	 */
	@Override
	public boolean equals(Object obj) {
		if (obj instanceof Path) {
			Path other = (Path) obj;
			// Selection counts, but the undetermined flag and the plan uid do not; PathSet.addPath
			// uses this to report a re-add that changes nothing.
			return comparePath.equals(other.comparePath) && selected == other.selected;
		}
		return false;
	}

	@Override
	public int hashCode() {
		// Uses only the compare path, which stays consistent with equals because equal paths
		// always share it.
		return comparePath.hashCode();
	}

	@Override
	public String toString() {
		return comparePath + (selected ? "" : " (not selected)") + (undetermined ? " (undetermined)" : "");
	}
}
