package com.ixlatra.desktop.model;

import com.renrilin.backup.config.BackupSetConfig;
import com.renrilin.config.item.PathSetConfigItem;
import com.renrilin.io.path.PathSelectionRules;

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

	public Long getId() {
		return set.getId();
	}

	public PathSetConfigItem getPathSet() {
		return set.backupPaths.pathSet;
	}

	/**
	 * @return the rules the set's paths are chosen by: its path set, the user's and the system's excludes
	 */
	public PathSelectionRules getPathSelectionRules() {
		return new PathSelectionRules(set.backupPaths.pathSet.getValue(), set.backupPaths.userExcludes.getValue(),
			set.backupPaths.systemExcludes.getValue());
	}
}
