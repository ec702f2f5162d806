/*
 * Mig layout constraints with desktop presets and chainable setters that return this layout. Row
 * constraints live in an extra field, because an LC does not hold them. CPMigFormBuilder reads
 * that field when it builds or re-sets a form's layout.
 */
package com.ixlatra.desktop.layout;

import net.miginfocom.layout.LC;

/**
 * The desktop's MigLayouts (layout constraints). A free form places its controls in one row until told to wrap, a
 * form in label and field pairs; hidden controls take no space.
 */
public class CPMigLayout extends LC {

	private static final long serialVersionUID = 1L;

	/** The gap between a label and its text. */
	public static final String SPACING_TEXT = "5";
	/** The gap between buttons (and form rows). */
	public static final String SPACING_BUTTONS = "10";
	/** A wide gap between groups. */
	public static final String SPACING_DOUBLE_WIDE = "20";

	/**
	 * Null until rowContraints is called; a null value means the form leaves its rows alone.
	 */
	private String rowConstraints;

	/**
	 * Private, so instances come only from the two factories.
	 */
	private CPMigLayout() {
		hideMode(3);
	}

	public static CPMigLayout createFreeForm() {
		return new CPMigLayout();
	}

	/**
	 * Two cells a row: a label and its field.
	 */
	public static CPMigLayout createForm() {
		CPMigLayout l = new CPMigLayout();
		// Wraps after the second cell, which gives label and field pairs.
		l.wrapAfter(2);
		return l;
	}

	/**
	 * No insets and no gaps.
	 */
	public CPMigLayout compact() {
		insets("0");
		// Sets the gaps across and down to zero.
		gridGap("0", "0");
		return this;
	}

	/** The gap between cells, across and down. */
	public CPMigLayout spacing(String gap) {
		// The same gap is used across and down.
		gridGap(gap, gap);
		return this;
	}

	/** The space around the cells ("0 15 0 0": top left bottom right). */
	public CPMigLayout margins(String insets) {
		insets(insets);
		return this;
	}

	/** A new row after this many cells. */
	public CPMigLayout wrap(String cells) {
		// Leading and trailing spaces are trimmed, so " 3 " wraps after 3 cells. Text that is not
		// a whole number throws NumberFormatException.
		wrapAfter(Integer.parseInt(cells.trim()));
		return this;
	}

	/** The row constraints ("[sg a][sg a]"); a Mig form built with this layout takes them. */
	public CPMigLayout rowContraints(String rows) {
		this.rowConstraints = rows;
		return this;
	}

	public String getRowConstraints() {
		return rowConstraints;
	}

	/**
	 * The layout constraints.
	 */
	public LC getConstraints() {
		// Returns this same object, not a copy.
		return this;
	}
}
