/*
 * Opens a BackupSelectionDialog for one backup set's config, parented to a shell of the current
 * display.
 */
package com.ixlatra.desktop.actions;

import com.ixlatra.desktop.model.BackupSetConfigModel;
import com.ixlatra.desktop.task.backup.BackupSelectionDialog;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

/**
 * Opens the backup selection dialog for a backup set over the active window.
 */
public class ShowSettingsBackupSelectionDialogAction extends AbstractAction {

	private final BackupSetConfigModel config;
	private final boolean saveConfig;

	/**
	 * @param saveConfig the dialog sends the new selection to the service itself (else it goes into the model, saved
	 *            with the rest of the settings)
	 */
	public ShowSettingsBackupSelectionDialogAction(BackupSetConfigModel config, boolean saveConfig) {
		this.config = config;
		this.saveConfig = saveConfig;
	}

	@Override
	public void run() {
		// Display.getCurrent is only non-null on a UI thread, so this must run there; when no
		// shell is active, the first of the display's shells becomes the parent.
		final Shell shell = Display.getCurrent().getActiveShell();
		new BackupSelectionDialog(shell != null ? shell : Display.getCurrent().getShells()[0], config, saveConfig).open();
	}
}
