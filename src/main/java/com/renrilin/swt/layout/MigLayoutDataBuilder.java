/*
 * Keeps a control's MigLayout component constraints as a parsed CC object. The constructor turns a
 * CC, a constraint string or anything else (which gives empty constraints) into a CC and stores it
 * as the control's layout data. Each method edits that CC and stores it again, so chained calls
 * add up, while set and clear start over.
 */
package com.renrilin.swt.layout;

import net.miginfocom.layout.CC;
import net.miginfocom.layout.ConstraintParser;

import org.eclipse.swt.widgets.Control;

/**
 * Sets the component constraints of a control in a MigLayout (giving it some when it has none). Each call returns the
 * builder.
 */
public class MigLayoutDataBuilder {

	private final Control control;
	private CC cc;

	public MigLayoutDataBuilder(Control control) {
		this.control = control;
		Object data = control.getLayoutData();
		// A string is parsed, so constraints given earlier as text are kept; any other data,
		// including null, is replaced by empty constraints.
		cc = data instanceof CC ? (CC) data
			: ConstraintParser.parseComponentConstraint(data instanceof String ? ConstraintParser.prepare((String) data) : "");
		control.setLayoutData(cc);
	}

	/**
	 * Replaces the constraints with the given MigLayout constraint string.
	 */
	public MigLayoutDataBuilder set(String constraints) {
		// Constraints set before this call are dropped, not merged.
		cc = ConstraintParser.parseComponentConstraint(ConstraintParser.prepare(constraints));
		control.setLayoutData(cc);
		return this;
	}

	/**
	 * Drops the constraints set so far.
	 */
	public MigLayoutDataBuilder clear() {
		cc = new CC();
		control.setLayoutData(cc);
		return this;
	}

	/**
	 * The gaps around the control (null: the default).
	 */
	public MigLayoutDataBuilder gap(String left, String right, String top, String bottom) {
		// A null argument skips that side and keeps its gap.
		if (left != null)
			cc.gapLeft(left);
		if (right != null)
			cc.gapRight(right);
		if (top != null)
			cc.gapTop(top);
		if (bottom != null)
			cc.gapBottom(bottom);
		control.setLayoutData(cc);
		return this;
	}

	/**
	 * The width and height, in MigLayout's size form ("200", "200:pref", "pref!"; null: the default).
	 */
	public MigLayoutDataBuilder size(String width, String height) {
		if (width != null)
			cc.width(width);
		if (height != null)
			cc.height(height);
		control.setLayoutData(cc);
		return this;
	}

	/** The number of cells across the control takes. */
	public MigLayoutDataBuilder span(int cells) {
		cc.spanX(cells);
		control.setLayoutData(cc);
		return this;
	}

	/** Pixels before the control, across and down. */
	public MigLayoutDataBuilder indent(int x, int y) {
		// Pixel units are appended: indent(3, 0) gives a left gap of "3px" and a top gap of "0px",
		// replacing gaps set with gap().
		cc.gapLeft(x + "px").gapTop(y + "px");
		control.setLayoutData(cc);
		return this;
	}

	/** Lines a label up with the text of a read-only text input beside it. */
	public MigLayoutDataBuilder indentTextInputReadOnly() {
		return indent(3, 0);
	}

	public MigLayoutDataBuilder growx() {
		cc.growX();
		control.setLayoutData(cc);
		return this;
	}

	public MigLayoutDataBuilder growy() {
		cc.growY();
		control.setLayoutData(cc);
		return this;
	}

	/** Leaves the next cell empty: the control goes one cell further. */
	public MigLayoutDataBuilder skip() {
		cc.skip();
		control.setLayoutData(cc);
		return this;
	}

	/** This cell holds the next cells too (this many in all). */
	public MigLayoutDataBuilder split(int cells) {
		cc.split(cells);
		control.setLayoutData(cc);
		return this;
	}

	/**
	 * The alignment across the cell, e.g. "center".
	 */
	public MigLayoutDataBuilder align(String x) {
		cc.alignX(x);
		control.setLayoutData(cc);
		return this;
	}

	/**
	 * The alignment in the cell, e.g. "center", "bottom".
	 */
	public MigLayoutDataBuilder align(String x, String y) {
		cc.alignX(x).alignY(y);
		control.setLayoutData(cc);
		return this;
	}
}
