/*
 * Wraps one backup set config, which may be absent, and lets views observe it. setSet replaces the
 * set and notifies observers only when asked. While no set is held, most queries answer -1, false
 * or null. The display name shortens a path through FileUtils unless the full path is requested.
 */
package com.ixlatra.desktop.model;

import com.renrilin.backup.config.BackupSetConfig;
import com.renrilin.config.item.PathSetConfigItem;
import com.ixlatra.desktop.utils.FileUtils;
import com.renrilin.io.path.Path;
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
		// The reference is stored as given. Passing null clears the set, and the queries then give
		// their empty answers.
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

	/**
	 * @return the set's id, -1 without a set
	 */
	public long getId() {
		return set == null ? -1L : set.getId().longValue();
	}

	/**
	 * @return the computer is one of the set's destinations
	 */
	public boolean isDestination(long guid) {
		return set != null && set.isDestination(guid);
	}

	public boolean isDefault() {
		return set != null && set.isDefault();
	}

	public boolean isReadyForBackup() {
		return set != null && set.isReadyForBackup();
	}

	/**
	 * @return the set's path set, null without a set
	 */
	public PathSetConfigItem getPathSet() {
		return set == null ? null : set.backupPaths.pathSet;
	}

	/**
	 * @return the rules the set's paths are chosen by: its path set, the user's and the system's excludes
	 */
	public PathSelectionRules getPathSelectionRules() {
		// Needs a set (hasSet true): unlike the other queries, it reads the set's path fields with
		// no null check.
		return new PathSelectionRules(set.backupPaths.pathSet.getValue(), set.backupPaths.userExcludes.getValue(),
			set.backupPaths.systemExcludes.getValue());
	}

	/**
	 * @return the path as a row shows it: whole, or shortened to its first folder and last two parts
	 */
	public String getDisplayName(Path path, boolean showFullPath) {
		// Both forms start from getSafePath; only the shortened form goes through FileUtils.
		return showFullPath ? path.getSafePath() : FileUtils.getAbbreviatedPath(path.getSafePath());
	}
}
