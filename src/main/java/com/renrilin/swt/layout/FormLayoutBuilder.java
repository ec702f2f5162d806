/*
 * Wraps a composite's FormLayout, reusing the one it has or installing a new one, and edits its
 * margin and spacing fields in place. Nothing moves until the composite's next layout.
 */
package com.renrilin.swt.layout;

import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Composite;

/**
 * Sets up the FormLayout of a composite (giving it one when it has none). Each call returns the builder.
 */
public class FormLayoutBuilder {

	private final FormLayout layout;

	public FormLayoutBuilder(Composite composite) {
		// Reusing the existing layout keeps settings made by other builders of the same composite.
		if (composite.getLayout() instanceof FormLayout) {
			layout = (FormLayout) composite.getLayout();
		} else {
			layout = new FormLayout();
			composite.setLayout(layout);
		}
	}

	/**
	 * The margins: left, top, right, bottom.
	 */
	public FormLayoutBuilder margin(int left, int top, int right, int bottom) {
		layout.marginLeft = left;
		layout.marginTop = top;
		layout.marginRight = right;
		layout.marginBottom = bottom;
		return this;
	}

	/**
	 * No margins and no spacing.
	 */
	public FormLayoutBuilder compact() {
		// FormLayout adds marginLeft, marginTop, marginRight and marginBottom to marginWidth and
		// marginHeight. compact does not reset those side fields, so values set with margin() stay
		// in effect.
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		layout.spacing = 0;
		return this;
	}
}
