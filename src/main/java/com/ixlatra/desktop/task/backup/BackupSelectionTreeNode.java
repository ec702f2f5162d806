/*
 * Wraps a RemotePath as a node in the backup selection tree, or holds no path for special nodes
 * such as loading placeholders. Path-less nodes return empty strings and false from the accessors
 * that check for null. A node's checked state is taken from its parent when it is created.
 */
package com.ixlatra.desktop.task.backup;

import com.ixlatra.desktop.model.FileTreeNode;
import com.renrilin.io.FileUtility;
import com.renrilin.io.path.Path;
import com.renrilin.io.path.PathSelectionRules;
import com.renrilin.os.file.RemotePath;

public class BackupSelectionTreeNode extends FileTreeNode<BackupSelectionTreeNode> {

    private final RemotePath path;

    public BackupSelectionTreeNode(RemotePath path, BackupSelectionTreeNode parent) {
        super(parent);
        this.path = path;

        // handle parent and grand parent grayed
        final boolean parentChecked = parent == null ? false : parent.isChecked();
        final boolean parentGrayed = parent == null ? false : parent.isGrayed();
        // A node starts checked when its parent is checked, or when its own path is selected and
        // the parent is checked or grayed. For example, a selected path under a grayed parent
        // starts checked, while the same path under a plain unchecked parent starts unchecked.
        final boolean meChecked = path.isSelected() && (parentChecked || parentGrayed);
        setChecked(meChecked || parentChecked);
    }

    public BackupSelectionTreeNode(BackupSelectionTreeNode parent, FileTreeNode.SpecialNode nodeType) {
        super(parent, nodeType);
        this.path = null;
    }

    @Override
    public String getName() {
        return path != null ? path.getName() : "";
    }

    /**
     * The ignore checks dereference path, so they may only be called on nodes that have a path.
     */
    public boolean isIgnore() {
        return isSystemIgnore() || isUserIgnore();
    }

    public boolean isSystemIgnore() {
        // EXCLUDED_HIDDEN counts as a system ignore and EXCLUDED_VISIBLE as a user ignore; both
        // make the node disabled.
        return path.getSelectionCode() != null && path.getSelectionCode().equals(PathSelectionRules.SelectedCode.EXCLUDED_HIDDEN);
    }

    public boolean isUserIgnore() {
        return path.getSelectionCode() != null && path.getSelectionCode().equals(PathSelectionRules.SelectedCode.EXCLUDED_VISIBLE);
    }

    @Override
    public boolean isEnabled() {
        return super.isEnabled() && !isIgnore();
    }

    public Path getPath() {
        return path;
    }

    public RemotePath getRemotePath() {
        return path;
    }

    public boolean isSelected() {
        return path != null ? path.isSelected() : false;
    }

    public String getComparePath() {
        return path != null ? path.getComparePath() : "";
    }

    public boolean exists() {
        return path != null ? path.exists() : false;
    }

    @Override
    public boolean isDirectory() {
        if (path == null) {
            return false;
        }

        // Only real directories that are neither aliases nor bundles count as directories; aliases
        // and bundles are treated as files.
        final boolean dir = path.isDirectory();
        if (dir) {
            final boolean alias = path.isAlias();
            if (!alias) {
                final boolean pkg = FileUtility.isBundle(getComparePath());
                if (!pkg) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public String getSortName() {
        return path == null ? "" : getName();
    }

    @Override
    public long getSortSize() {
        // Size and timestamp are always 0, so sorting cannot tell nodes apart by them.
        return 0;
    }

    @Override
    public long getSortTimestamp() {
        return 0;
    }

    @Override
    public boolean equals(Object obj) {
        // Nodes that have a path are equal when their paths are equal; all other cases fall back
        // to the inherited equality.
        if (obj instanceof BackupSelectionTreeNode && path != null) {
            final BackupSelectionTreeNode node = (BackupSelectionTreeNode) obj;
            return this.path.equals(node.path);
        } else {
            return super.equals(obj);
        }
    }

    @Override
    public String toString() {
        // A + or - prefix shows whether the path is selected; the node must have a path.
        final String sel = isSelected() ? "+" : "-";
        return sel + path.getComparePath();
    }
}
