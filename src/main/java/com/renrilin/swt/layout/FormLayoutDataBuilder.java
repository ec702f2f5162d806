package com.renrilin.swt.layout;

import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.widgets.Control;

/**
 * Sets up the FormData of a control in a FormLayout (giving it one when it has none): where each side of the control
 * is attached. Each call returns the builder, so calls can be chained; the change shows at the parent's next layout.
 */
public class FormLayoutDataBuilder {

	private final FormData data;

	public FormLayoutDataBuilder(Control control) {
		if (control.getLayoutData() instanceof FormData) {
			data = (FormData) control.getLayoutData();
		} else {
			data = new FormData();
			control.setLayoutData(data);
		}
	}

	/**
	 * Attaches the left side to the left edge of the parent.
	 */
	public FormLayoutDataBuilder leftEdge() {
		data.left = new FormAttachment(0);
		return this;
	}

	/**
	 * Attaches the left side to the right side of the given control.
	 */
	public FormLayoutDataBuilder leftEdge(Control control) {
		data.left = new FormAttachment(control);
		return this;
	}

	public FormLayoutDataBuilder topEdge() {
		data.top = new FormAttachment(0);
		return this;
	}

	public FormLayoutDataBuilder rightEdge() {
		data.right = new FormAttachment(100);
		return this;
	}

	public FormLayoutDataBuilder bottomEdge() {
		data.bottom = new FormAttachment(100);
		return this;
	}

	public FormLayoutDataBuilder right(FormAttachment attachment) {
		data.right = attachment;
		return this;
	}
}
