package com.ixlatra.desktop.task.backup;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;

/**
 * The backup panel of the main window (the sources and destinations of each backup set). Plainest form so far:
 * the panel the config model lays out again when the backup sets change.
 */
public class BackupPanel extends Composite {

	public BackupPanel(Composite parent) {
		super(parent, SWT.NONE);
		setLayout(new GridLayout());
	}

	/** Lays the panel out again for the current backup sets. */
	public void layoutView() {
		layout(true, true);
	}
}
