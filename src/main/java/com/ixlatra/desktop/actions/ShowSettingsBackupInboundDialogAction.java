/*
 * Works like a settings action with a fixed tab: it shows the settings panel through the main
 * window singleton, with itself as the event, then selects the BACKUP tab.
 */
package com.ixlatra.desktop.actions;

import com.ixlatra.desktop.task.settings.SettingsPanel;
import com.ixlatra.desktop.view.MainWindow;

/**
 * Shows the settings of backups coming in (others backing up to this computer: the backup code), on the settings
 * panel's backup tab.
 */
public class ShowSettingsBackupInboundDialogAction extends AbstractAction {

	@Override
	public void run() {
		MainWindow window = MainWindow.getInstance();
		window.showPanel(SettingsPanel.class, this);
		window.getPreferencesPanel().selectTab(SettingsPanel.Tabs.BACKUP);
	}
}
