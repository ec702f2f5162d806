/*
 * Flips the service's listenForBackup setting on a clone of the loaded config and sends that clone
 * to the service as a config update.
 */
package com.ixlatra.desktop.actions;

import com.ixlatra.common.config.ServiceConfig;
import com.ixlatra.desktop.Services;
import com.ixlatra.desktop.model.AppModel;
import com.ixlatra.desktop.model.ConfigModel;

/**
 * Turns backups coming in from other computers off, or on again: the service listens for them or not
 * (servicePeer.listenForBackup), saved as a config change.
 */
public class ToggleInboundBackupAction extends AbstractAction {

	@Override
	public void run() {
		ConfigModel model = AppModel.getInstance().getConfigModel();
		// Nothing happens before the config is loaded, or while the setting is locked.
		if (!model.isLoaded()) {
			return;
		}
		ServiceConfig config = model.getConfigClone();
		if (config.servicePeer.listenForBackup.isLocked()) {
			return;
		}
		Boolean listen = config.servicePeer.listenForBackup.getValue();
		// A null value counts as on, so null and true both become false, and false becomes true.
		config.servicePeer.listenForBackup.setValue(!(listen == null || listen));
		Services.getInstance().updateConfig(config, this);
	}
}
