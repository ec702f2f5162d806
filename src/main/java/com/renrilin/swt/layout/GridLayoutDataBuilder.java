/*
 * Wraps one control's GridData, reusing it or installing a new one, so repeated builders for the
 * same control add to earlier settings. fill pairs the grab flags with FILL alignment, while
 * align, size and indent set only their own fields. include couples GridData.exclude with
 * visibility, and visible changes visibility only.
 */
package com.renrilin.swt.layout;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Control;

/**
 * Sets up the GridData of a control in a GridLayout (giving it one when it has none). Each call changes the data and
 * returns the builder, so calls can be chained; the change shows at the parent's next layout.
 */
public class GridLayoutDataBuilder {

	private final Control control;
	private final GridData data;

	public GridLayoutDataBuilder(Control control) {
		this.control = control;
		if (control.getLayoutData() instanceof GridData) {
			data = (GridData) control.getLayoutData();
		} else {
			data = new GridData();
			control.setLayoutData(data);
		}
	}

	public static GridLayoutDataBuilder create(Control control) {
		return new GridLayoutDataBuilder(control);
	}

	/**
	 * Whether the control fills its cell and takes the extra space of the grid, across and down. Not filling keeps an
	 * alignment set with {@link #align(int, int)}.
	 */
	public GridLayoutDataBuilder fill(boolean horizontal, boolean vertical) {
		data.grabExcessHorizontalSpace = horizontal;
		// Turning fill off only resets an alignment that is FILL: to BEGINNING across and CENTER
		// down. So fill(false, false) after align(SWT.END, SWT.END) keeps END.
		if (horizontal) {
			data.horizontalAlignment = SWT.FILL;
		} else if (data.horizontalAlignment == SWT.FILL) {
			data.horizontalAlignment = SWT.BEGINNING;
		}
		data.grabExcessVerticalSpace = vertical;
		if (vertical) {
			data.verticalAlignment = SWT.FILL;
		} else if (data.verticalAlignment == SWT.FILL) {
			data.verticalAlignment = SWT.CENTER;
		}
		return this;
	}

	/**
	 * The alignment in the cell (SWT.BEGINNING, CENTER, END, FILL, or LEFT, RIGHT, TOP, BOTTOM); -1 keeps it.
	 */
	public GridLayoutDataBuilder align(int horizontal, int vertical) {
		// SWT.DEFAULT is -1, so -1 leaves that axis unchanged; any other value is stored as given.
		if (horizontal != SWT.DEFAULT)
			data.horizontalAlignment = horizontal;
		if (vertical != SWT.DEFAULT)
			data.verticalAlignment = vertical;
		return this;
	}

	/**
	 * The preferred size; -1 lets the control compute it.
	 */
	public GridLayoutDataBuilder size(int width, int height) {
		// A hint of SWT.DEFAULT (-1) lets the layout use the control's computed size for that
		// dimension.
		data.widthHint = width;
		data.heightHint = height;
		return this;
	}

	/**
	 * The number of rows spanned is left as it is.
	 */
	public GridLayoutDataBuilder span(int columns) {
		data.horizontalSpan = columns;
		return this;
	}

	public GridLayoutDataBuilder span(int columns, int rows) {
		data.horizontalSpan = columns;
		data.verticalSpan = rows;
		return this;
	}

	/**
	 * Space before the control, across and down; -1 keeps it.
	 */
	public GridLayoutDataBuilder indent(int x, int y) {
		// Unlike indentX and indentY, -1 here means keep the current indent.
		if (x != SWT.DEFAULT)
			data.horizontalIndent = x;
		if (y != SWT.DEFAULT)
			data.verticalIndent = y;
		return this;
	}

	public GridLayoutDataBuilder indentX(int x) {
		data.horizontalIndent = x;
		return this;
	}

	public GridLayoutDataBuilder indentY(int y) {
		data.verticalIndent = y;
		return this;
	}

	/**
	 * Whether the control is shown and takes its place in the grid; excluded, it is hidden and takes no space.
	 */
	public GridLayoutDataBuilder include(boolean include) {
		// An excluded control leaves the grid's cell sequence, so the following widgets move up
		// into its cell.
		data.exclude = !include;
		control.setVisible(include);
		return this;
	}

	/**
	 * Shows or hides the control; hidden, it still takes its place unless excluded.
	 */
	public GridLayoutDataBuilder visible(boolean visible) {
		control.setVisible(visible);
		return this;
	}
}
