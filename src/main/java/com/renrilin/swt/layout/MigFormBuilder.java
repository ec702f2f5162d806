/*
 * Builds a form on a MigLayout and hands out builders for the layout's constraints and for each
 * control's or nested form's constraints. Unlike the grid and form builders, the constructor
 * always installs the given layout, replacing any the composite already had.
 */
package com.renrilin.swt.layout;

import com.renrilin.swt.component.AppComposite;

import net.miginfocom.swt.MigLayout;

import org.eclipse.swt.widgets.Control;

/**
 * A form laid out with a MigLayout: {@link #layout()} sets the form's constraints, {@link #layout(Control)} a
 * control's.
 */
public class MigFormBuilder extends AbstractFormBuilder {

	public MigFormBuilder(AppComposite composite) {
		this(composite, new MigLayout());
	}

	public MigFormBuilder(AppComposite composite, MigLayout layout) {
		super(composite);
		composite.setLayout(layout);
	}

	public MigLayoutBuilder layout() {
		return new MigLayoutBuilder(getComposite());
	}

	public MigLayoutDataBuilder layout(Control control) {
		return new MigLayoutDataBuilder(control);
	}

	/**
	 * The constraints of a form made in this one.
	 */
	public MigLayoutDataBuilder layout(AbstractFormBuilder form) {
		return layout(form.getComposite());
	}

	/**
	 * A Mig form in the next cell of this one.
	 */
	public MigFormBuilder createForm() {
		// The nested form gets a fresh MigLayout through the one-argument constructor.
		return new MigFormBuilder(createChild());
	}
}
