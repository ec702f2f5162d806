package com.renrilin.backup;

import java.util.logging.Logger;

/**
 * Checks run in priority order and the first non-null code wins: migration, license block,
 * manifest initialization, a recorded MANIFEST_MOVED, pause, then the manager's disabled code.
 * Null means ready.
 */
public class BackupNotReadyRules {
	///////////////////////////////////////////////////////////////////////////
	// Static members
	///////////////////////////////////////////////////////////////////////////

	private static final Logger log = Logger.getLogger(BackupNotReadyRules.class.getName());

	/**
	 * Determine why the source is not for backup.
	 * 
	 * @return BackupNotReadyCode, or null if the source is ready
	 */
	public static final BackupNotReadyCode getBackupNotReadyCode(BackupSource backupSource) {
		BackupNotReadyCode backupNotReadyCode = null;
		
		// first be sure that we don't need to ask user for manifest migration
		if (backupSource.isUsingForBackup() && !backupSource.getManifestMgr().isInitialized() && 
				backupSource.isManifestMigrationNeeded()) {
			log.info(backupSource.msg("backupReady(): MANIFEST_MIGRATION_NEEDED"));
			backupNotReadyCode = BackupNotReadyCode.MANIFEST_MIGRATION_NEEDED;
		}
		
		if (backupNotReadyCode == null && backupSource.isUsingForBackup()) {
			// When the source is in use and not blocked, this check initializes the manifest as a
			// side effect.
			if (backupSource.getBackupManager().isBlocked(backupSource.getSourceId())) {
				backupNotReadyCode = BackupNotReadyCode.LICENSE_LIMIT_REACHED;
			} else if (!backupSource.getManifestMgr().initialize()) {
				// try to initialize the manifest here.  If it does not initialize then we should handle as manifest
				// not initialized
				backupNotReadyCode = BackupNotReadyCode.MANIFEST_NOT_INITIALIZED;
			}
		}
		if (backupNotReadyCode == null) {
			BackupNotReadyCode lastNotReadyCode = backupSource.getStats().getBackupNotReadyCode();
			// A previously recorded MANIFEST_MOVED is returned again; any other earlier code is
			// not reused and is recomputed below.
			if (lastNotReadyCode != null && lastNotReadyCode == BackupNotReadyCode.MANIFEST_MOVED) {
				backupNotReadyCode = lastNotReadyCode;
			} else if (backupSource.getStats().isPaused()) {
				backupNotReadyCode = BackupNotReadyCode.PAUSED;
			} else {
				// why is the backup source not backup ready?
				BackupNotReadyCode disabledCode = backupSource.getBackupManager().getBackupDisabledCode();
				if (disabledCode != null) {
					backupNotReadyCode = disabledCode;
				}
			}
		}
		
		return backupNotReadyCode;
	}
}
