/*
 * Supplies the icon and name shown for each backup selection node, and paints special rows itself.
 * isCustomCell picks loading nodes, ignored nodes and paths that do not exist. paintCustomCell
 * handles these three cases in the same order, drawing their text in a faded colour. Loading and
 * ignored rows are painted over the checkbox area, so they show no checkbox.
 */
package com.ixlatra.desktop.task.backup;

import com.ixlatra.desktop.utils.CPColor;
import com.ixlatra.desktop.utils.CPImage;
import com.ixlatra.desktop.utils.FileUtils;
import com.ixlatra.service.CPText;
import com.renrilin.os.file.RemotePath;
import com.renrilin.swt.tree.ITreeLabelProvider;
import com.renrilin.swt.util.ICustomCellPainter;
import com.renrilin.utils.Os;
import com.renrilin.utils.SystemProperties;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.TreeItem;

public class BackupSelectionTreeLabelProvider implements ITreeLabelProvider<BackupSelectionTreeNode>, ICustomCellPainter {
    private static final Logger log = Logger.getLogger(BackupSelectionTreeLabelProvider.class
                                                               .getName());

    public Image getImage(BackupSelectionTreeNode node) {
        // Loading placeholders have no path, so they get no icon.
        if (node.isLoadingNode()) {
            return null;
        }

        final RemotePath path = node.getRemotePath();
        return FileUtils.getIcon(path);

    }

    public String getText(BackupSelectionTreeNode node, int column) {
        final String text = node.getName();
        return text;
    }

    public boolean isCustomCell(TreeItem treeItem) {
        if (treeItem == null) {
            return false;
        }
        final BackupSelectionTreeNode node = (BackupSelectionTreeNode) treeItem.getData();
        if (node == null) {
            return false;
        }
        // These three conditions must stay aligned with the branches in paintCustomCell, or a
        // custom cell would be left unpainted.
        return node.isLoadingNode() || node.isIgnore() || !node.exists();
    }

    public void paintCustomCell(TreeItem treeItem, GC gc, int columnIndex, Rectangle drawArea) {
        // On Solaris and Linux no icon is drawn for missing paths, and their text is shifted 15
        // pixels right instead.
        final boolean noImage = SystemProperties.isOs(Os.Solaris) || SystemProperties.isOs(Os.Linux);
        final BackupSelectionTreeNode node = (BackupSelectionTreeNode) treeItem.getData();

        // Painting starts 15 pixels left of the cell to cover the checkbox. With drawArea.x 40 the
        // fill starts at 25 and loading text at 29; a missing path on Linux starts at 55 with text
        // at 59.
        final int hideCheckboxX = drawArea.x - 15; // hide the checkbox
        final int x = noImage ? drawArea.x + 15 : drawArea.x;

        if (node.isLoadingNode()) {
            final String loading = CPText.getString("BackupFileTreeLabelProvider.loading");
            gc.fillRectangle(hideCheckboxX, drawArea.y, drawArea.width + 15, drawArea.height); // clear background
            gc.setForeground(CPColor.FADED_TEXT);
            gc.drawText(loading, hideCheckboxX + 4, drawArea.y + 2, true);

        } else if (node.isIgnore()) {
            gc.fillRectangle(hideCheckboxX, drawArea.y, drawArea.width + 15, drawArea.height); // clear background

            final Image icon = getIgnoreIcon(node);
            gc.drawImage(icon, drawArea.x, drawArea.y);

            gc.setForeground(CPColor.FADED_TEXT);
            gc.drawText(treeItem.getText(), drawArea.x + icon.getBounds().width + 4, drawArea.y + 2, true);

        } else if (!node.exists()) {
            gc.fillRectangle(x, drawArea.y, drawArea.width, drawArea.height); // clear background

            int iconWidth = 0;
            if (!noImage) {
                final Image icon = getImage(node);
                gc.drawImage(icon, drawArea.x, drawArea.y);
                iconWidth = icon.getBounds().width;
            }

            gc.setForeground(CPColor.FADED_TEXT);
            gc.drawText(treeItem.getText(), x + iconWidth + 4, drawArea.y + 2, true);

        }
    }

    private Image getIgnoreIcon(BackupSelectionTreeNode node) {
        assert node != null;
        assert node.isIgnore();

        // A system ignore wins if both apply. Any other case logs a warning and falls back to the
        // system icon.
        if (node.isSystemIgnore()) {
            return CPImage.getImage("icon_non_selectable_system_file");
        } else if (node.isUserIgnore()) {
            return CPImage.getImage("icon_non_selectable_user_file");
        }

        log.log(Level.WARNING, "Unable to determine ignore type.");
        return CPImage.getImage("icon_non_selectable_system_file");
    }

}
