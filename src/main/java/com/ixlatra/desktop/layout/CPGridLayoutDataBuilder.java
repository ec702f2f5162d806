/*
 * Sets a control's grid cell through the base builder. It keeps the control so compact() can also
 * change the grid inside a composite.
 */
package com.ixlatra.desktop.layout;

import com.renrilin.swt.layout.GridLayoutBuilder;
import com.renrilin.swt.layout.GridLayoutDataBuilder;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * The builder of a control's place in a grid, plus {@link #compact()}.
 */
public class CPGridLayoutDataBuilder extends GridLayoutDataBuilder {
	/**
	 * Kept because compact() must check the control's type, which the base builder does not
	 * expose.
	 */
	private final Control control;

	public CPGridLayoutDataBuilder(Control control) {
		super(control);
		this.control = control;
	}

	/**
	 * A composite's own grid gets no margins and no spacing.
	 */
	public CPGridLayoutDataBuilder compact() {
		// Controls that are not composites have no grid of their own and are left as they are; the
		// builder is still returned for chaining.
		if (control instanceof Composite) {
			new GridLayoutBuilder((Composite) control).compact();
		}
		return this;
	}
}
