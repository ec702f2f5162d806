/*
 * Builds Mig forms whose MigLayout comes from a CPMigLayout, with the layout constraints plus any
 * row constraints it carries. The overridden layout() applies that same rule when a layout is set
 * later. A plain LC sets no row constraints.
 */
package com.ixlatra.desktop.layout;

import com.ixlatra.desktop.components.SubmitForm;
import com.renrilin.swt.component.AppComposite;
import com.renrilin.swt.layout.MigFormBuilder;
import com.renrilin.swt.layout.MigLayoutBuilder;

import net.miginfocom.layout.LC;

/**
 * The desktop's Mig form: a {@link MigFormBuilder}, by default in a free form.
 */
public class CPMigFormBuilder extends MigFormBuilder {

	public CPMigFormBuilder(AppComposite composite) {
		// With no layout given, the form uses a new free form.
		this(composite, CPMigLayout.createFreeForm());
	}

	public CPMigFormBuilder(AppComposite composite, CPMigLayout layout) {
		super(composite, createMigLayout(layout));
	}

	private static net.miginfocom.swt.MigLayout createMigLayout(CPMigLayout layout) {
		// The CPMigLayout itself serves as the layout constraints.
		net.miginfocom.swt.MigLayout migLayout = new net.miginfocom.swt.MigLayout(layout.getConstraints());
		// Row constraints are set only when the layout carries them; otherwise MigLayout keeps its
		// defaults.
		if (layout.getRowConstraints() != null) {
			migLayout.setRowConstraints(layout.getRowConstraints());
		}
		return migLayout;
	}

	/**
	 * The builder of this form's constraints; a desktop layout set through it brings its row constraints.
	 */
	@Override
	public MigLayoutBuilder layout() {
		// Each call returns a fresh builder on the form's composite.
		return new MigLayoutBuilder(getComposite()) {
			@Override
			public MigLayoutBuilder set(LC constraints) {
				super.set(constraints);
				// The base set applies only the LC, so row constraints stored on a CPMigLayout
				// would be lost without this step.
				if (constraints instanceof CPMigLayout && ((CPMigLayout) constraints).getRowConstraints() != null) {
					rows(((CPMigLayout) constraints).getRowConstraints());
				}
				return this;
			}
		};
	}

	public SubmitForm createSubmitRow(String buttonKey) {
		// Defaults to the UNDO cancel mode.
		return createSubmitRow(buttonKey, SubmitForm.CancelMode.UNDO);
	}

	/**
	 * The form's submit row (message line, cancel or undo, the button of the key).
	 */
	public SubmitForm createSubmitRow(String buttonKey, SubmitForm.CancelMode mode) {
		return new SubmitForm(getComposite(), buttonKey, mode);
	}
}
