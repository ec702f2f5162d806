/*
 * Supplies one icon for each node and a separate text for each of its columns.
 */
package com.renrilin.swt.tree;

import org.eclipse.swt.graphics.Image;

/**
 * The text and icon a CheckboxTreeViewer shows for a node.
 */
public interface ITreeLabelProvider<T> {

	Image getImage(T node);

	String getText(T node, int column);
}
