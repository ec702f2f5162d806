/*
 * isCustomCell picks the tree items whose cells this painter draws. paintCustomCell draws one
 * column's cell of such an item into the given area with the given GC.
 */
package com.renrilin.swt.util;

import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.TreeItem;

/**
 * Paints the cells of a tree that it takes on itself (the others are drawn as usual).
 */
public interface ICustomCellPainter {

	boolean isCustomCell(TreeItem treeItem);

	void paintCustomCell(TreeItem treeItem, GC gc, int columnIndex, Rectangle drawArea);
}
