package com.ixlatra.desktop.model;

import com.renrilin.backup.config.BackupSetConfig;

/**
 * The model of one backup set's config: the set as the service config holds it; its observers hear when it changes.
 */
public class BackupSetConfigModel extends Model {

	private BackupSetConfig set;

	/**
	 * @param notify tell the observers
	 */
	public void setSet(BackupSetConfig set, boolean notify) {
		this.set = set;
		if (notify) {
			notifyUpdate();
		}
	}

	public boolean hasSet() {
		return set != null;
	}

	public BackupSetConfig getSet() {
		return set;
	}
}
