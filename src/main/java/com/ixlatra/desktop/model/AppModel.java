/*
 * Holds the desktop's one set of models, made lazily by getInstance, and hands them out. The
 * social model supplies users, computers and lookups by guid, and the license model answers the
 * login check. getTargetStatus combines backup stats with the config model's backup limits. The
 * notify poller is made on first request and registered with the SystemWatcher, and later calls
 * return that same poller.
 */
package com.ixlatra.desktop.model;

import com.ixlatra.desktop.poller.ModelNotifyPoller;
import com.ixlatra.desktop.utils.DesktopProperties;

/**
 * The desktop's models, one instance for the whole desktop.
 */
public class AppModel {

	private static AppModel instance;

	private boolean proClient;
	private boolean browserAvailable;

	private final LicenseModel licenseModel = new LicenseModel();
	private final ConfigModel configModel = new ConfigModel();
	private final SystemModel system = new SystemModel();
	private final SocialNetworkModel social = new SocialNetworkModel();
	private final HistoryModel historyModel = new HistoryModel();
	private final BackupStatsCollection backupStats = new BackupStatsCollection();
	private final AlertsListModel alertsListModel = new AlertsListModel();
	private final RestoreJobQueueModel restoreJobQueueModel = new RestoreJobQueueModel();
	private final ScanStatsCollection scanStats = new ScanStatsCollection();
	private ModelNotifyPoller modelNotifyPoller;

	/**
	 * Synchronized, so two first callers cannot make two instances.
	 */
	public static synchronized AppModel getInstance() {
		if (instance == null) {
			instance = new AppModel();
		}
		return instance;
	}

	/**
	 * Whether the service runs for a channel partner (its status says so).
	 */
	public boolean isProClient() {
		return proClient;
	}

	public void setProClient(boolean proClient) {
		this.proClient = proClient;
	}

	/**
	 * Whether the desktop can show web pages (an SWT Browser could be made).
	 */
	public void setBrowserAvailable(boolean browserAvailable) {
		this.browserAvailable = browserAvailable;
	}

	public LicenseModel getLicenseModel() {
		return licenseModel;
	}

	public ConfigModel getConfigModel() {
		return configModel;
	}

	public SystemModel getSystem() {
		return system;
	}

	public SocialNetworkModel getSocial() {
		return social;
	}

	public UserListModel getUsers() {
		return social.getUsers();
	}

	public ComputerListModel getComputers() {
		return social.getComputers();
	}

	/** Null when no computer has the guid. */
	public ComputerModel getComputer(long guid) {
		return social.getComputer(guid);
	}

	public HistoryModel getHistoryModel() {
		return historyModel;
	}

	public DesktopProperties getDesktopProperties() {
		return DesktopProperties.getInstance();
	}

	/** The service holds a license for this desktop's user (the user logged in and the computer is authorized). */
	public boolean isLoggedInAndAuthorized() {
		return licenseModel.isAuthenticated() && licenseModel.isAuthorized();
	}

	public BackupStatsCollection getBackupStats() {
		return backupStats;
	}

	public AlertsListModel getAlertsListModel() {
		return alertsListModel;
	}

	public RestoreJobQueueModel getRestoreJobQueueModel() {
		return restoreJobQueueModel;
	}

	public ScanStatsCollection getScanStats() {
		return scanStats;
	}

	/**
	 * The poller that tells the observers of changed models later (made and added to the SystemWatcher on first use,
	 * with the desktop's poller period).
	 */
	public synchronized ModelNotifyPoller getModelNotifyPoller() {
		// The check runs under the method's lock, so the poller is made and registered with the
		// SystemWatcher once.
		if (modelNotifyPoller == null) {
			modelNotifyPoller = new ModelNotifyPoller(getDesktopProperties().getPollerPeriod(
				ModelNotifyPoller.class.getName()));
			com.renrilin.watcher.SystemWatcher.addSystemCheck(modelNotifyPoller);
		}
		return modelNotifyPoller;
	}

	/**
	 * The backup status of a destination (the age of its last backup as the service's warning and severe minutes
	 * rate it; backing up is safe, never backed up is severe). The stats are the destination's, for all sets.
	 */
	public com.ixlatra.common.util.CPRule.BackupStatus getTargetStatus(long backupSetId, long targetGuid) {
		// Never null: getTargetBackupStats makes an empty model for an unknown guid.
		final BackupStatsModel stats = backupStats.getTargetBackupStats(targetGuid);
		if (stats.isBackingUp()) {
			return com.ixlatra.common.util.CPRule.BackupStatus.SAFE;
		}
		// An empty model gives 0, so a destination with no stats yet is SEVERE.
		final long last = stats.isEmpty() ? 0 : stats.getLastBackupTimestamp();
		if (last < 1) {
			return com.ixlatra.common.util.CPRule.BackupStatus.SEVERE;
		}
		final com.ixlatra.common.config.ServiceBackupConfig config = configModel.getConfig().serviceBackup;
		// Whole minutes, rounded down: a last backup 119 999 ms ago gives 1. A timestamp ahead of
		// the clock gives a negative count, which falls under the warning limit.
		final long minutes = (System.currentTimeMillis() - last) / 60000L;
		// With a warning limit of 60 and a severe limit of 180, an age of 59 minutes is SAFE, 60
		// to 179 is WARNING, and 180 or more is SEVERE.
		if (minutes < config.minutesUntilWarning.getValue()) {
			return com.ixlatra.common.util.CPRule.BackupStatus.SAFE;
		}
		return minutes < config.minutesUntilSevere.getValue() ? com.ixlatra.common.util.CPRule.BackupStatus.WARNING
			: com.ixlatra.common.util.CPRule.BackupStatus.SEVERE;
	}
}
