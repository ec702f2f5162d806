/*
 * Gives the restore tree its icons and column texts for a RestoreTreeNode, choosing by the node's
 * kind. A node with neither a FileVersion nor a Version is a special node, and its text comes from
 * its SpecialNode value. A version node shows its backup date, and a file node shows its name,
 * size and last backup time.
 */
package com.ixlatra.desktop.task.restore;

import com.ixlatra.common.util.CPFormatter;
import com.ixlatra.desktop.utils.FileUtils;
import com.ixlatra.service.CPText;
import com.renrilin.swt.tree.ITreeLabelProvider;

import org.eclipse.swt.graphics.Image;

/**
 * The columns of the restore tree: the name (a version shows when it was backed up, a deleted one says so), the
 * size, and when the file was last backed up.
 */
public class RestoreTreeLabelProvider implements ITreeLabelProvider<RestoreTreeNode> {

	public RestoreTreeLabelProvider(RestorePanel panel) {
	}

	public Image getImage(RestoreTreeNode node) {
		// Version and special nodes have no FileVersion, so they get no icon.
		if (node.getFileVersion() == null) {
			return null;
		}
		return FileUtils.getIcon(node.getFileVersion().getPath().getSafePath(), node.isDirectory(), false);
	}

	public String getText(RestoreTreeNode node, int column) {
		// Special nodes fill only the first column and leave every other column blank.
		if (node.getFileVersion() == null && node.getVersion() == null) {
			if (column != 0) {
				return "";
			}
			switch (node.getSpecialNode()) {
			case SEARCH:
				return CPText.getString(node.isSearching() ? "RestoreFileTreeViewer.searching"
					: "RestoreFileTreeViewer.searchResults");
			case REFINE_SEARCH:
				return CPText.getString("RestoreFileTreeViewer.refineSearch");
			// Any other special kind, such as the loading node, shows the loading text.
			default:
				return CPText.getString("BackupFileTreeLabelProvider.loading");
			}
		}
		switch (column) {
		case 0:
			if (node.getVersion() != null) {
				final String date = CPFormatter.getLongDateString(node.getVersion().getTimestamp());
				return node.getVersion().isDeleted() ? CPText.getString("RestoreFileTreeViewer.deleted", date) : date;
			}
			return node.getName();
		case 1:
			// Folders show no size. Files and versions show getSortSize, which for a version node
			// is that version's own source length.
			return node.isDirectory() ? "" : CPFormatter.getFileSizeString(node.getSortSize());
		case 2:
			// Only file nodes fill this column, because a version node already shows its date in
			// the first column.
			return node.getFileVersion() != null ? CPFormatter.getLongDateString(node.getSortTimestamp()) : "";
		default:
			return "";
		}
	}
}
