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
		cc = data instanceof CC ? (CC) data
			: ConstraintParser.parseComponentConstraint(data instanceof String ? ConstraintParser.prepare((String) data) : "");
		control.setLayoutData(cc);
	}

	/**
	 * Replaces the constraints with the given MigLayout constraint string.
	 */
	public MigLayoutDataBuilder set(String constraints) {
		cc = ConstraintParser.parseComponentConstraint(ConstraintParser.prepare(constraints));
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
