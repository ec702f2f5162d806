/*
 * Keeps a composite's MigLayout layout constraints as a parsed LC object so they can be changed
 * one setting at a time. The constructor turns whatever constraints the layout holds into an LC
 * and stores it back. Each method then edits that LC and sets it again, so the layout sees the
 * change.
 */
package com.renrilin.swt.layout;

import net.miginfocom.layout.ConstraintParser;
import net.miginfocom.layout.LC;
import net.miginfocom.swt.MigLayout;

import org.eclipse.swt.widgets.Composite;

/**
 * Sets the layout constraints of a composite's MigLayout (giving it one when it has none). Each call returns the
 * builder.
 */
public class MigLayoutBuilder {

	private final MigLayout layout;
	private LC lc;

	public MigLayoutBuilder(Composite composite) {
		if (composite.getLayout() instanceof MigLayout) {
			layout = (MigLayout) composite.getLayout();
		} else {
			layout = new MigLayout();
			composite.setLayout(layout);
		}
		Object c = layout.getLayoutConstraints();
		// Constraints may be an LC, a string that is parsed, or null, which parses as an empty
		// string and gives the default constraints.
		lc = c instanceof LC ? (LC) c : ConstraintParser.parseLayoutConstraint(c == null ? "" : ConstraintParser.prepare((String) c));
		layout.setLayoutConstraints(lc);
	}

	/**
	 * Whether the cells take the extra space across and down.
	 */
	public MigLayoutBuilder fill(boolean x, boolean y) {
		lc.setFillX(x);
		lc.setFillY(y);
		// The same LC object is set again after each edit so the layout picks up the change.
		layout.setLayoutConstraints(lc);
		return this;
	}

	/**
	 * Replaces the layout constraints.
	 */
	public MigLayoutBuilder set(LC constraints) {
		// Later calls on this builder edit the given LC, so the caller's object changes too.
		lc = constraints;
		layout.setLayoutConstraints(lc);
		return this;
	}

	/**
	 * The space around the cells, in MigLayout's insets form ("0", "5 10 5 10").
	 */
	public MigLayoutBuilder margin(String insets) {
		lc.insets(insets);
		layout.setLayoutConstraints(lc);
		return this;
	}

	/**
	 * The space around the cells: top, left, bottom, right (MigLayout units).
	 */
	public MigLayoutBuilder margin(String top, String left, String bottom, String right) {
		// The four parts are joined with spaces into one insets string: margin("5", "10", "5",
		// "10") gives "5 10 5 10".
		return margin(top + " " + left + " " + bottom + " " + right);
	}

	/**
	 * The row constraints of the layout ("[sg a][grow]").
	 */
	public MigLayoutBuilder rows(String rowConstraints) {
		// Row constraints stay a string on the layout and are not held in lc.
		layout.setRowConstraints(rowConstraints);
		return this;
	}

	/**
	 * A new row after this many cells.
	 */
	public MigLayoutBuilder columns(int columns) {
		// After this many cells, MigLayout wraps to a new row.
		lc.setWrapAfter(columns);
		layout.setLayoutConstraints(lc);
		return this;
	}
}
