package com.ixlatra.desktop.task.restore;

import com.renrilin.swt.component.AppComposite;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

/**
 * The restore panel of the main window. Its texts and errors use the id "RestorePanel".
 */
public class RestorePanel extends AppComposite {

	public RestorePanel(Composite parent) {
		super(parent, RestorePanel.class.getSimpleName(), SWT.NONE);
	}
}
