package com.ixlatra.desktop.task.restore;

/**
 * Drives the restore panel: which computer's backup it restores from.
 */
public class RestorePanelController {

	private final RestorePanel panel;

	public RestorePanelController(RestorePanel panel) {
		this.panel = panel;
	}

	/**
	 * Starts the panel afresh on the backup of the computer of the guid (null: this computer).
	 */
	public void reset(Long guid) {
		panel.setGuid(guid);
	}
}
