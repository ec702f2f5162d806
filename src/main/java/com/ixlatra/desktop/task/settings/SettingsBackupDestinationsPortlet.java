/*
 * Wraps a BackupSetDestinationsComposite in a styled group and turns its change callbacks into
 * modify events of this portlet's form. Listeners added through addFormListeners therefore hear
 * about destination edits. The DestinationParent built from the tab receives the modified calls
 * and forwards the original source object unchanged.
 */
package com.ixlatra.desktop.task.settings;

import com.ixlatra.desktop.layout.CPGridFormBuilder;
import com.ixlatra.desktop.layout.CPLayout;
import com.ixlatra.desktop.model.BackupSetConfigModel;
import com.ixlatra.desktop.task.backup.BackupSetDestinationsComposite;
import com.ixlatra.desktop.task.backup.DestinationParent;
import com.ixlatra.desktop.utils.CPColor;
import com.ixlatra.desktop.utils.CPFont;
import com.renrilin.swt.component.StyleableGroup;
import com.renrilin.swt.layout.FormEvent;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

/**
 * The destinations portlet of the settings' backup tab: the set's destination rows (a
 * {@link BackupSetDestinationsComposite}); checking a computer there adds it to the set's destinations, a change of
 * the settings (saved with the rest).
 */
public class SettingsBackupDestinationsPortlet extends StyleableGroup {

	private final CPGridFormBuilder form;
	private final BackupSetDestinationsComposite destinations;

	public SettingsBackupDestinationsPortlet(Composite parent, final SettingsBackupTab tab, BackupSetConfigModel model) {
		super(parent, "Settings.Backup.Destinations", SWT.NONE);
		setTitleFont(CPFont.PORTLET_TITLE);
		setTitleColor(CPColor.PORTLET_TITLE);
		setBorderColor(CPColor.PORTLET_BORDER);
		setFillColor(CPColor._CommonColor.WHITE);
		setBorderWidth(1);
		setTitle(getString("title"));
		form = new CPGridFormBuilder(this);
		form.layout().margin(CPLayout.Portlet.MARGINS);
		// The anonymous DestinationParent overrides only modified; all its other behaviour comes
		// from the DestinationParent built with the tab.
		destinations = new BackupSetDestinationsComposite(this, new DestinationParent(tab) {
			@Override
			public void modified(Object source) {
				// Sends the composite's own source, not this portlet, so listeners can tell which
				// control changed.
				form.sendModifyEvent(source);
			}
		}, model);
		form.layout(destinations).fill(true, false);
	}

	public void addFormListeners(FormEvent.Listener... listeners) {
		form.addListeners(listeners);
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		// The child composite is disabled explicitly too, so its rows also show as disabled.
		destinations.setEnabled(enabled);
	}
}
