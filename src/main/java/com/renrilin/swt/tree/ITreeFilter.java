/*
 * Asks, node by node, whether the viewer shows that node: isIncluded returns true to show it.
 */
package com.renrilin.swt.tree;

/**
 * Which nodes a CheckboxTreeViewer shows.
 */
public interface ITreeFilter<T> {

	boolean isIncluded(T node);
}
