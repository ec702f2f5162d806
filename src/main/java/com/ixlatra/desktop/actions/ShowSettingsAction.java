/*
 * Shows the settings panel through the main window singleton, with the action itself as the event,
 * and then selects the given tab on the window's preferences panel.
 */
package com.ixlatra.desktop.actions;

import com.ixlatra.desktop.task.settings.SettingsPanel;
import com.ixlatra.desktop.view.MainWindow;

/**
 * Shows the settings panel in the main window on one of its tabs.
 */
public class ShowSettingsAction extends AbstractAction {

	private final SettingsPanel.Tabs tab;

	public ShowSettingsAction(SettingsPanel.Tabs tab) {
		this.tab = tab;
	}

	@Override
	public void run() {
		MainWindow window = MainWindow.getInstance();
		window.showPanel(SettingsPanel.class, this);
		window.getPreferencesPanel().selectTab(tab);
	}
}
