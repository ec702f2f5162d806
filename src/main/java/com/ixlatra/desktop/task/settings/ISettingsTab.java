/*
 * Lets the settings panel drive every tab the same way. Because a tab is an IModelObserver, it
 * also hears model changes. validate only adds to the set it is given, so one set can collect the
 * errors of several tabs.
 */
package com.ixlatra.desktop.task.settings;

import com.ixlatra.common.CPErrors;
import com.ixlatra.desktop.interfaces.IModelObserver;
import com.renrilin.event.IListener;

import java.util.Set;

/**
 * A tab of the settings panel: it shows part of the models, tells whether the user changed it, checks it and puts
 * the changes into the panel's submit event.
 */
public interface ISettingsTab extends IModelObserver {

	boolean isModified();

	/** Clears the messages the tab shows. */
	void reset();

	/** Shows the models' values again (drops the user's changes). */
	void revert();

	/** Puts the tab's changes into the event. */
	void save(SettingsPanel.Event.SettingsSubmitEvent event);

	/** Adds the errors of the tab's fields. */
	void validate(Set<CPErrors.Error> errors);

	void addListeners(IListener... listeners);

	/** Whether saving the changes would lose backup data (less space offered...). */
	boolean isBackupDataLost();
}
