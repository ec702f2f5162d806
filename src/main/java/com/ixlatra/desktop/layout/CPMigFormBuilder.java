package com.ixlatra.desktop.layout;

import com.renrilin.swt.component.AppComposite;
import com.renrilin.swt.layout.MigFormBuilder;

/**
 * The desktop's Mig form: a {@link MigFormBuilder}, by default in a free form.
 */
public class CPMigFormBuilder extends MigFormBuilder {

	public CPMigFormBuilder(AppComposite composite, CPMigLayout layout) {
		super(composite, new net.miginfocom.swt.MigLayout(layout.getConstraints()));
	}
}
