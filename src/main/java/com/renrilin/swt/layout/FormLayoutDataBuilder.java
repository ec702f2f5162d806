/*
 * Wraps one control's FormData and fills in its FormAttachments, either to the parent's edges (0
 * and 100 percent) or to sibling controls. spacingX and spacingY live in the builder, not in the
 * FormData, and are read when an attachment is made. So spacing() must come before after(),
 * below(), extend() or rightEdge(Control). A FormBuilder copies its template's spacing into each
 * new builder through the package-private getters.
 */
package com.renrilin.swt.layout;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.widgets.Control;

/**
 * Sets up the FormData of a control in a FormLayout (giving it one when it has none): where each side of the control
 * is attached. Each call returns the builder, so calls can be chained; the change shows at the parent's next layout.
 */
public class FormLayoutDataBuilder {

	private final Control control;
	private final FormData data;
	/**
	 * Pixel offsets used for attachments to sibling controls; they are zero until spacing() is
	 * called.
	 */
	private int spacingX;
	private int spacingY;

	/**
	 * A builder of no control: a template whose spacing the builders of a form take
	 * (FormBuilder.setFormLayoutDataBuilder).
	 */
	protected FormLayoutDataBuilder() {
		// With no control and no FormData, a template is used only through spacing() and the
		// getters.
		this.control = null;
		this.data = null;
	}

	public FormLayoutDataBuilder(Control control) {
		this.control = control;
		// Reusing existing FormData keeps attachments set earlier, so a later builder for the same
		// control adds to them.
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
		// A numerator of 0 over the default denominator of 100 is the parent's left or top edge;
		// 100 is the right or bottom edge.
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

	/**
	 * The offsets of the attachments made after this call: across (after, extend) and down (below, rightEdge).
	 */
	public FormLayoutDataBuilder spacing(int x, int y) {
		spacingX = x;
		spacingY = y;
		return this;
	}

	/**
	 * The width and height (SWT.DEFAULT or -1: the control's own).
	 */
	public FormLayoutDataBuilder size(int width, int height) {
		data.width = width;
		data.height = height;
		return this;
	}

	public FormLayoutDataBuilder top(FormAttachment attachment) {
		data.top = attachment;
		return this;
	}

	/**
	 * The right side reaches up to the left side of the given control.
	 */
	public FormLayoutDataBuilder extend(Control control) {
		// The offset is negative so the gap opens to the left of the other control. With spacingX
		// 5 and the other control's left side at 200, this control's right side ends at 195.
		data.right = new FormAttachment(control, -spacingX, SWT.LEFT);
		return this;
	}

	/**
	 * At the right edge of the parent, level with the top of the given control.
	 */
	public FormLayoutDataBuilder rightEdge(Control control) {
		data.right = new FormAttachment(100);
		// SWT.TOP lines this top up with the other control's top, not its bottom, shifted down by
		// spacingY.
		data.top = new FormAttachment(control, spacingY, SWT.TOP);
		return this;
	}

	/**
	 * Below the given control, from the left edge.
	 */
	public FormLayoutDataBuilder below(Control control) {
		// With no alignment, the top goes to the other control's bottom plus spacingY. A left
		// attachment set earlier is kept.
		data.top = new FormAttachment(control, spacingY);
		if (data.left == null)
			data.left = new FormAttachment(0);
		return this;
	}

	/**
	 * Right of the given control; below the other one (null: level with the first one's top).
	 */
	public FormLayoutDataBuilder after(Control control, Control below) {
		// With no second control, this falls back to sitting level with the first control.
		if (below == null) {
			return after(control);
		}
		// The left side goes to the first control's right side plus spacingX, and the top to the
		// second control's bottom plus spacingY.
		data.left = new FormAttachment(control, spacingX);
		data.top = new FormAttachment(below, spacingY);
		return this;
	}

	int getSpacingX() {
		return spacingX;
	}

	int getSpacingY() {
		return spacingY;
	}

	/**
	 * Right of the given control, level with its top.
	 */
	public FormLayoutDataBuilder after(Control control) {
		data.left = new FormAttachment(control, spacingX);
		data.top = new FormAttachment(control, spacingY, SWT.TOP);
		return this;
	}

	/**
	 * Shown and taking its place, or hidden and taking no space.
	 */
	public FormLayoutDataBuilder include(boolean include) {
		// A width and height of zero shrink the hidden control, so siblings attached to it close
		// up. SWT.DEFAULT brings back the preferred size and discards any size set with size().
		control.setVisible(include);
		data.width = include ? SWT.DEFAULT : 0;
		data.height = include ? SWT.DEFAULT : 0;
		return this;
	}

	/**
	 * Unlike include, this leaves the size alone, so the hidden control still takes its space.
	 */
	public FormLayoutDataBuilder visible(boolean visible) {
		control.setVisible(visible);
		return this;
	}
}
