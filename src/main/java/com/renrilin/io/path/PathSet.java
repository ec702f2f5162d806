/*
 * Keeps the entries in a TreeMap keyed by compare path, lower-cased when the OS ignores case, so
 * lookups and order follow that file system's rules. Changing the OS through setOs rebuilds every
 * key. Whether any path is selected, entry or not, is found by walking Path.getParentPath upward
 * and taking the first entry met. The top-level queries use the same walk, and the below-entry
 * query uses the map's sort order. Every public method that touches the map is synchronized on the
 * set, and the Path objects are shared rather than copied by adding, cloning and the getters.
 */
package com.renrilin.io.path;

import com.renrilin.keys.PlanUid;
import com.renrilin.utils.Os;
import com.renrilin.utils.SystemProperties;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The paths chosen for backup or restore: one entry per path, each selected (included with everything under it) or
 * not selected (left out of a selected directory above it). Whether a path is selected comes from the nearest entry at
 * or above it. Entries are kept in the order of their compare paths; on Windows and the Mac, paths differing only by
 * case are the same entry.
 */
public class PathSet implements Serializable, Cloneable {

	private static final long serialVersionUID = -7000245434418425377L;

	/**
	 * Orders paths by compare path, last first.
	 */
	public static class ReversePathComparator implements Comparator<Path>, Serializable {

		private static final long serialVersionUID = 2286358006470307734L;

		public int compare(Path o1, Path o2) {
			// String order reversed with case counted, so an entry under a directory comes before
			// the directory itself.
			return o2.getComparePath().compareTo(o1.getComparePath());
		}
	}

	/**
	 * Maps key(comparePath) to the Path; all keys under a directory key sort right after it in one
	 * run.
	 */
	private TreeMap<String, Path> paths = new TreeMap<String, Path>();

	/**
	 * Only a flag carried with the set; clear and removePath leave it unchanged.
	 */
	private boolean cleared;

	/**
	 * Decides whether keys are case-folded; it is taken from the running system unless setOs
	 * changes it.
	 */
	private Os os = SystemProperties.getOs();

	protected boolean isCaseSensitive() {
		return os != Os.Windows && os != Os.Macintosh;
	}

	private String key(String comparePath) {
		// E.g. on Windows, "C:/Data/" and "c:/data/" give the same key, so only one entry can hold
		// them.
		return isCaseSensitive() ? comparePath : comparePath.toLowerCase();
	}

	/**
	 * Set the operating system whose file names the paths follow (whether case counts).
	 */
	public synchronized void setOs(Os os) {
		this.os = os;
		// Keys depend on the OS, so the map must be refilled; when two entries fold to one key,
		// the one later in the old order replaces the earlier one.
		Collection<Path> all = new ArrayList<Path>(paths.values());
		paths.clear();
		for (Path path : all) {
			paths.put(key(path.getComparePath()), path);
		}
	}

	/**
	 * Set the operating system (as setOs) and drop the paths that cannot name a file on it: on Windows a path must
	 * start with a drive ("C:/") or a share ("//"), elsewhere with "/".
	 */
	public synchronized void setOsAndPruneInvalidPaths(Os os) {
		setOs(os);
		for (Iterator<Path> it = paths.values().iterator(); it.hasNext();) {
			final String path = it.next().getSafePath();
			// (?s) lets '.' match line breaks, so such a name still counts. On Windows, "C:/Users"
			// and "//server/share" stay and "/home/joe" goes; on other systems, "C:/Users" goes.
			final boolean valid = os == Os.Windows ? path.matches("(?s)([A-Za-z]:/|//).*") : path.startsWith("/");
			if (!valid) {
				// Removing through the values iterator also removes the map entry.
				it.remove();
			}
		}
	}

	/**
	 * Add the path, replacing the entry for the same path. Returns false when an equal entry was there already.
	 */
	public synchronized boolean addPath(Path path) {
		Path previous = paths.put(key(path.getComparePath()), path);
		// put returns the replaced entry or null, and equals compares compare path and selection.
		// A re-add with the same selection gives false; a flipped selection, a case variant on
		// Windows, or no previous entry gives true.
		return !path.equals(previous);
	}

	public synchronized void addPaths(Collection<? extends Path> toAdd) {
		for (Path path : toAdd) {
			addPath(path);
		}
	}

	/**
	 * Remove the entry for the path. Returns true when there was one.
	 */
	public synchronized boolean removePath(Path path) {
		return paths.remove(key(path.getComparePath())) != null;
	}

	public synchronized boolean removeEntry(Path path) {
		return removePath(path);
	}

	public synchronized void clear() {
		// Leaves the cleared flag as it is; callers set it separately.
		paths.clear();
	}

	public synchronized boolean isEmpty() {
		return paths.isEmpty();
	}

	/**
	 * Cleared means the user removed every path on purpose, so no default path is to be put in.
	 */
	public synchronized boolean isCleared() {
		return cleared;
	}

	public synchronized void setCleared(boolean cleared) {
		this.cleared = cleared;
	}

	/**
	 * A new list of all entries, in path order.
	 */
	public synchronized List<Path> getAllPaths() {
		// The list is in key order, which on Windows and the Mac is lower-cased order.
		return new ArrayList<Path>(paths.values());
	}

	/**
	 * Marks every entry as belonging to the plan.
	 */
	public synchronized void setPlanUidInPaths(PlanUid planUid) {
		for (Path path : paths.values()) {
			// Changes the shared Path objects, so clones and callers holding them see the new plan
			// uid.
			path.setPlanUid(planUid);
		}
	}

	public synchronized List<Path> getAllSelectedPaths() {
		List<Path> selected = new ArrayList<Path>();
		for (Path path : paths.values()) {
			if (path.isSelected()) {
				selected.add(path);
			}
		}
		return selected;
	}

	/**
	 * The entries with no entry above them.
	 */
	public synchronized List<Path> getTopLevelPaths() {
		List<Path> topLevel = new ArrayList<Path>();
		for (Path path : paths.values()) {
			// E.g. entries "/a/" and "/a/b/" give only "/a/"; selection plays no part here.
			if (getEntryAbove(path.getComparePath()) == null) {
				topLevel.add(path);
			}
		}
		return topLevel;
	}

	/**
	 * The selected entries with no selected entry above them.
	 */
	public synchronized List<Path> getTopLevelSelectedPaths() {
		List<Path> topLevel = new ArrayList<Path>();
		for (Path path : paths.values()) {
			// E.g. with "/a/" selected, "/a/b/" not, and "/a/b/c/" selected, only "/a/" is
			// returned, since "/a/b/c/" has "/a/" selected above it; with "/a/" deselected,
			// "/a/b/c/" would be returned too.
			if (path.isSelected() && !hasSelectedAbove(path.getComparePath())) {
				topLevel.add(path);
			}
		}
		return topLevel;
	}

	public synchronized List<FileId> getAllSelectedFileIds() {
		List<FileId> fileIds = new ArrayList<FileId>();
		for (Path path : paths.values()) {
			if (path.isSelected()) {
				// Uses each entry's own getFileId, so a RestorePath contributes its stored id.
				fileIds.add(path.getFileId());
			}
		}
		return fileIds;
	}

	/**
	 * Tell if some entry is the file with the given id.
	 */
	public synchronized boolean exists(FileId fileId) {
		// A linear scan that computes a file id for every entry until one matches.
		for (Path path : paths.values()) {
			if (path.getFileId().equals(fileId)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * A path is selected when the nearest entry at or above it is selected; with no such entry it is not.
	 */
	public synchronized boolean isSelected(Path path) {
		// The directory flag is part of the key, so a file "/a" does not hit the entry "/a/" and
		// falls through to the walk above.
		Path entry = paths.get(key(path.getComparePath()));
		if (entry == null) {
			entry = getEntryAbove(path.getComparePath());
		}
		// E.g. with "/a/" selected and "/a/b/" not, "/a/c.txt" is selected, "/a/b/x.txt" is not,
		// and "/z", with no entry above it, is not.
		return entry != null && entry.isSelected();
	}

	/**
	 * Tell if some entry lies below the given path.
	 */
	public synchronized boolean isParentOfPathSet(String path, boolean directory) {
		return hasEntryBelow(path, directory, false);
	}

	/**
	 * Tell if some entry (or some selected entry) lies below the given path.
	 */
	protected synchronized boolean hasEntryBelow(String path, boolean directory, boolean selectedOnly) {
		String parent = key(Path.getComparePath(path, directory));
		// Only a directory compare path can have entries below it; a file returns false at once.
		if (!parent.endsWith("/")) {
			return false;
		}
		// Keys starting with the prefix form one run right after it, so the scan stops at the
		// first key outside that run; passing false leaves out the directory's own entry.
		for (Map.Entry<String, Path> entry : paths.tailMap(parent, false).entrySet()) {
			if (!entry.getKey().startsWith(parent)) {
				break;
			}
			// With selectedOnly, deselected entries are skipped, but the scan continues past them.
			if (!selectedOnly || entry.getValue().isSelected()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Decide each undetermined entry from the disk: its directory flag becomes that of the file, when there is one.
	 */
	public synchronized void resolveUndeterminedPaths() {
		// Iterates over a copy because the loop removes and puts keys.
		for (Path path : new ArrayList<Path>(paths.values())) {
			if (path.isUndetermined()) {
				File file = new File(path.getSafePath());
				// A missing file keeps the stored flag; e.g. an undetermined "/data/x" that is a
				// directory on disk becomes "/data/x/".
				boolean directory = file.exists() ? file.isDirectory() : path.isDirectory();
				// The new Path is not undetermined, and only the selection and plan uid are
				// carried over.
				Path resolved = new Path(path.getSafePath(), directory).setSelected(path.isSelected());
				resolved.setPlanUid(path.getPlanUid());
				// Remove comes before put: when the key does not change, the reverse order would
				// delete the resolved entry.
				paths.remove(key(path.getComparePath()));
				paths.put(key(resolved.getComparePath()), resolved);
			}
		}
	}

	/**
	 * Tell if the other set holds the same entries, each with the same selection.
	 */
	public synchronized boolean matches(PathSet other) {
		if (other == null) {
			return false;
		}
		// Both lists are in key order and are compared with Path.equals, so the undetermined flag
		// and plan uid are ignored.
		return getAllPaths().equals(other.getAllPaths());
	}

	/**
	 * What changed from the other (earlier) set to this one: entries added (or with another selection) and entries
	 * removed.
	 */
	public synchronized com.renrilin.utils.DeltaList<Path> buildDeltaList(PathSet original) {
		// The earlier set's list goes first and this set's list second.
		return new com.renrilin.utils.DeltaList<Path>(original.getAllPaths(), getAllPaths());
	}

	private Path getEntryAbove(String comparePath) {
		// E.g. "/a/b/c" walks to "/a/b/", "/a/" and "/", nearest first, and ends after the root,
		// whose parent is null.
		for (String parent = Path.getParentPath(comparePath); parent != null; parent = Path.getParentPath(parent)) {
			Path entry = paths.get(key(parent));
			if (entry != null) {
				return entry;
			}
		}
		return null;
	}

	private boolean hasSelectedAbove(String comparePath) {
		for (String parent = Path.getParentPath(comparePath); parent != null; parent = Path.getParentPath(parent)) {
			Path entry = paths.get(key(parent));
			if (entry != null && entry.isSelected()) {
				return true;
			}
		}
		return false;
	}

	@SuppressWarnings("unchecked")
	@Override
	public synchronized PathSet clone() {
		try {
			PathSet copy = (PathSet) super.clone();
			// TreeMap.clone copies the map but not the Paths, so the copy shares its entries with
			// this set; os and cleared come across through super.clone.
			copy.paths = (TreeMap<String, Path>) paths.clone();
			return copy;
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Equal to a set that holds the same entries, each with the same selection (matches).
	 */
	@Override
	public boolean equals(Object o) {
		// Not synchronized itself, but matches locks this set, and each getAllPaths call locks its
		// own set.
		return o instanceof PathSet && matches((PathSet) o);
	}

	@Override
	public synchronized int hashCode() {
		// Path.hashCode uses only the compare path, which is consistent with matches.
		return getAllPaths().hashCode();
	}

	@Override
	public synchronized String toString() {
		return "PathSet[" + paths.values() + (cleared ? ", cleared" : "") + "]";
	}
}
