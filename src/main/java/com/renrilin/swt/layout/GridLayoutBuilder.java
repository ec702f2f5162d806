/*
 * Wraps a composite's GridLayout, reusing it or installing a new one, and edits columns, margins
 * and spacing in place. GridLayout adds marginWidth to marginLeft and marginRight, and
 * marginHeight to marginTop and marginBottom. margin() therefore folds the shared values into the
 * per-side fields and zeroes the shared ones, so each side's total is exactly what was asked for.
 */
package com.renrilin.swt.layout;

import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;

/**
 * Sets up the GridLayout of a composite (giving it one when it has none). Each call changes the layout and returns
 * the builder, so calls can be chained.
 */
public class GridLayoutBuilder {

	private final GridLayout layout;

	public GridLayoutBuilder(Composite composite) {
		if (composite.getLayout() instanceof GridLayout) {
			layout = (GridLayout) composite.getLayout();
		} else {
			layout = new GridLayout();
			composite.setLayout(layout);
		}
	}

	public GridLayoutBuilder columns(int columns) {
		layout.numColumns = columns;
		return this;
	}

	/**
	 * The same margin left and right, and the same top and bottom.
	 */
	public GridLayoutBuilder margin(int width, int height) {
		return margin(width, height, width, height);
	}

	/**
	 * Each side's margin; -1 keeps that side as it is.
	 */
	/**
	 * The margins as { left, top, right, bottom }.
	 */
	public GridLayoutBuilder margin(int[] margins) {
		// The array needs at least four entries, in the order left, top, right, bottom.
		return margin(margins[0], margins[1], margins[2], margins[3]);
	}

	public GridLayoutBuilder margin(int left, int top, int right, int bottom) {
		// The totals are read before marginWidth and marginHeight are cleared, so a negative
		// argument keeps that side's visible margin. Example: the default marginWidth 5 and
		// marginLeft 0 give currentLeft 5. margin(-1, 0, 0, 0) then sets marginLeft to 5 and
		// marginWidth to 0.
		int currentLeft = layout.marginWidth + layout.marginLeft;
		int currentRight = layout.marginWidth + layout.marginRight;
		int currentTop = layout.marginHeight + layout.marginTop;
		int currentBottom = layout.marginHeight + layout.marginBottom;
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		layout.marginLeft = left < 0 ? currentLeft : left;
		layout.marginTop = top < 0 ? currentTop : top;
		layout.marginRight = right < 0 ? currentRight : right;
		layout.marginBottom = bottom < 0 ? currentBottom : bottom;
		return this;
	}

	/**
	 * The same space between columns and between rows.
	 */
	public GridLayoutBuilder spacing(int spacing) {
		return spacing(spacing, spacing);
	}

	public GridLayoutBuilder spacing(int horizontal, int vertical) {
		layout.horizontalSpacing = horizontal;
		layout.verticalSpacing = vertical;
		return this;
	}

	/**
	 * No margins and no spacing.
	 */
	public GridLayoutBuilder compact() {
		// Zero is not negative, so margin(0, 0) sets all four sides to zero.
		margin(0, 0);
		return spacing(0);
	}
}
