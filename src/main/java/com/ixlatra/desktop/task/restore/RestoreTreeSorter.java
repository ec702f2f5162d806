/*
 * Orders restore tree nodes for the tree viewer. The viewer passes the chosen column and direction
 * to setSortColumn, and they stay set between calls. compare settles pairs of versions first, then
 * any pair involving a special node, and only then uses the column and direction, so the result
 * depends on the last header chosen.
 */
package com.ixlatra.desktop.task.restore;

import com.renrilin.swt.tree.CheckboxTreeViewer;

import java.util.Comparator;

/**
 * The order of the restore tree's nodes, by the column its header chose (name by default: folders first). Versions
 * of a file come newest first, so that checking a file checks its latest version.
 */
public class RestoreTreeSorter implements Comparator<RestoreTreeNode>, CheckboxTreeViewer.ISortableColumns {

	public enum Column {
		NAME, SIZE, LAST_BACKED_UP
	}

	private Column column = Column.NAME;
	private boolean ascending = true;

	public void setSortColumn(Object sortKey, boolean ascending) {
		// The sort key must be a Column; any other object fails this cast with a
		// ClassCastException.
		this.column = (Column) sortKey;
		this.ascending = ascending;
	}

	public int compare(RestoreTreeNode a, RestoreTreeNode b) {
		if (a.getVersion() != null && b.getVersion() != null) {
			// Comparing b before a puts the newest first: timestamps 200 and 100 put 200 first.
			// This branch ignores both the column and the direction.
			return Long.compare(b.getVersion().getTimestamp(), a.getVersion().getTimestamp());
		}
		if (a.getSpecialNode() != null || b.getSpecialNode() != null) {
			// special nodes (refine the search) stay last
			return a.getSpecialNode() == null ? -1 : b.getSpecialNode() == null ? 1 : 0;
		}
		int result;
		switch (column) {
		case SIZE:
			result = Long.compare(a.getSortSize(), b.getSortSize());
			break;
		case LAST_BACKED_UP:
			result = Long.compare(a.getSortTimestamp(), b.getSortTimestamp());
			break;
		default:
			result = a.isDirectory() != b.isDirectory() ? (a.isDirectory() ? -1 : 1)
				: a.getSortName().compareToIgnoreCase(b.getSortName());
		}
		// The direction flips every column result, so descending name order also puts folders
		// after files (-(-1) gives 1).
		return ascending ? result : -result;
	}
}
