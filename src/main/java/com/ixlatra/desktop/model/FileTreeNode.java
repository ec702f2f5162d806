/*
 * Base for the nodes of the file trees, typed by the concrete node class so that parent and
 * children come back as that class. A node keeps its parent, a child list callers change directly,
 * and plain flags for loaded, checked, grayed and expanded, all set by the tree code. Subclasses
 * supply the name, the directory flag and the sort keys. A special node marks a placeholder row,
 * such as loading or search, and cannot be checked.
 */
package com.ixlatra.desktop.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A node of the desktop's file trees (backup selection, restore): its parent, the children loaded so far, and the
 * check, gray and expand states the tree shows. A special node (loading, search) stands for no file.
 */
public abstract class FileTreeNode<T extends FileTreeNode<T>> {

	public enum SpecialNode {
		LOADING, SEARCH, REFINE_SEARCH
	}

	private final T parent;
	private final SpecialNode specialNode;
	/**
	 * getChildren returns this list itself, so callers add and remove children on it directly.
	 */
	private final List<T> children = new ArrayList<T>();
	/**
	 * Kept apart from having children: a loaded folder can be empty, so an empty child list does
	 * not mean the folder is unloaded.
	 */
	private boolean childrenLoaded = false;
	private boolean checked = false;
	private boolean grayed = false;
	private boolean expanded = false;

	protected FileTreeNode(T parent) {
		this(parent, null);
	}

	protected FileTreeNode(T parent, SpecialNode specialNode) {
		this.parent = parent;
		this.specialNode = specialNode;
	}

	public abstract String getName();

	public abstract boolean isDirectory();

	/**
	 * @return the node opens on children (a folder)
	 */
	public boolean isExpandable() {
		return isDirectory();
	}

	public abstract String getSortName();

	public abstract long getSortSize();

	public abstract long getSortTimestamp();

	public T getParent() {
		return parent;
	}

	public List<T> getChildren() {
		return children;
	}

	/**
	 * @return the node holds child nodes
	 */
	public boolean isChildren() {
		return !children.isEmpty();
	}

	public boolean isChildrenLoaded() {
		return childrenLoaded;
	}

	public void setChildrenLoaded(boolean childrenLoaded) {
		this.childrenLoaded = childrenLoaded;
	}

	public boolean isChecked() {
		return checked;
	}

	public void setChecked(boolean checked) {
		this.checked = checked;
	}

	public boolean isGrayed() {
		return grayed;
	}

	public void setGrayed(boolean grayed) {
		this.grayed = grayed;
	}

	public boolean isExpanded() {
		return expanded;
	}

	public void setExpanded(boolean expanded) {
		this.expanded = expanded;
	}

	public SpecialNode getSpecialNode() {
		return specialNode;
	}

	public boolean isLoadingNode() {
		return specialNode == SpecialNode.LOADING;
	}

	public boolean isSearchNode() {
		return specialNode == SpecialNode.SEARCH || specialNode == SpecialNode.REFINE_SEARCH;
	}

	/**
	 * @return the node takes a check (special nodes do not)
	 */
	public boolean isEnabled() {
		// Every special node is disabled, the loading node included.
		return specialNode == null;
	}
}
