/*
 * Models one row of the restore tree in three exclusive kinds, chosen by the constructor: only
 * fileVersion set, only version set, or only a SpecialNode. Every getter checks fileVersion first
 * and then version, so the kind decides the name, size, timestamp, directory flag and
 * expandability. The label provider and the sorter read only these values.
 */
package com.ixlatra.desktop.task.restore;

import com.ixlatra.desktop.model.FileTreeNode;
import com.renrilin.backup.manifest.FileVersion;
import com.renrilin.backup.manifest.Version;

import java.util.List;

/**
 * A node of the restore tree: a backed up file (its FileVersion as of the tree's time), one version of a file (the
 * children of a file node), or a special node (loading, the search results, refine the search). A file node starts
 * checked when its parent is.
 */
public class RestoreTreeNode extends FileTreeNode<RestoreTreeNode> {

	/**
	 * At most one of fileVersion and version is non-null, and both null marks a special node.
	 */
	private final FileVersion fileVersion;
	private final Version version;
	/** A search node waits for the first results. */
	private boolean searching;

	public RestoreTreeNode(RestoreTreeNode parent, FileVersion fileVersion) {
		super(parent);
		this.fileVersion = fileVersion;
		this.version = null;
		// A root node (null parent) always starts unchecked. Otherwise the node copies the
		// parent's state, so children loaded under a checked folder appear checked.
		setChecked(parent != null && parent.isChecked());
	}

	public RestoreTreeNode(RestoreTreeNode parent, Version version) {
		super(parent);
		this.fileVersion = null;
		// Unlike file nodes, version nodes do not copy the parent's checked state here.
		this.version = version;
	}

	public RestoreTreeNode(RestoreTreeNode parent, SpecialNode special) {
		super(parent, special);
		this.fileVersion = null;
		this.version = null;
		// Only a SEARCH node starts in the searching state. doneSearching clears it, and nothing
		// in this class sets it again.
		this.searching = special == SpecialNode.SEARCH;
	}

	public FileVersion getFileVersion() {
		return fileVersion;
	}

	public Version getVersion() {
		return version;
	}

	public boolean isSearching() {
		return searching;
	}

	public void doneSearching() {
		searching = false;
	}

	/**
	 * Adds loaded children.
	 *
	 * @param total how many children there are in all (the tree shows as many items)
	 */
	public void addChildren(List<RestoreTreeNode> children, int total) {
		// Appends after any children already present and does not replace them.
		getChildren().addAll(children);
	}

	@Override
	public String getName() {
		if (fileVersion != null) {
			return fileVersion.getPath().getName();
		}
		// Version and special nodes have an empty name. The label provider shows a version's date
		// in its place.
		return "";
	}

	@Override
	public boolean isDirectory() {
		// Only a file node can be a directory, so version and special nodes always answer false.
		return fileVersion != null && fileVersion.isDirectory();
	}

	/**
	 * A folder opens on its children, a file on its versions.
	 */
	@Override
	public boolean isExpandable() {
		// Version and special nodes have no FileVersion, so they never expand.
		return fileVersion != null;
	}

	@Override
	public String getSortName() {
		return getName();
	}

	@Override
	public long getSortSize() {
		if (fileVersion != null) {
			return fileVersion.getSourceLength();
		}
		// A special node sorts with size 0.
		return version != null ? version.getSourceLength() : 0;
	}

	@Override
	public long getSortTimestamp() {
		if (fileVersion != null) {
			return fileVersion.getTimestamp();
		}
		// A special node sorts with timestamp 0.
		return version != null ? version.getTimestamp() : 0;
	}

	@Override
	public String toString() {
		return "RestoreTreeNode[" + (fileVersion != null ? fileVersion : version != null ? version : getSpecialNode())
			+ "]";
	}
}
