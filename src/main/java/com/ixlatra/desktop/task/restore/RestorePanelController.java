/*
 * Connects the restore panel to the service: the constructor registers a UIListener for the
 * panel's ControlRestoreEvents, handleEvent sends each event's restore id and action to the
 * Services singleton, and reset passes a computer guid on to the panel.
 */
package com.ixlatra.desktop.task.restore;

import com.ixlatra.desktop.Services;
import com.renrilin.swt.util.UIListener;

/**
 * Drives the restore panel: which computer's backup it restores from, and the start, stop and remove of its restore
 * jobs (sent to the service).
 */
public class RestorePanelController {

	private final RestorePanel panel;

	public RestorePanelController(RestorePanel panel) {
		this.panel = panel;
		// Only ControlRestoreEvent is registered here, so this controller takes no other panel
		// event.
		panel.addListener(new UIListener(this, panel), RestoreJobComponent.Event.ControlRestoreEvent.class);
	}

	/**
	 * Starts the panel afresh on the backup of the computer of the guid (null: this computer).
	 */
	public void reset(Long guid) {
		panel.setGuid(guid);
	}

	public void handleEvent(RestoreJobComponent.Event.ControlRestoreEvent event) {
		Services services = Services.getInstance();
		// Services.getInstance() can be null here; the event is then dropped and nothing reaches
		// the service.
		if (services != null) {
			services.controlRestore(event.getRestoreId(), event.getAction());
		}
	}
}
