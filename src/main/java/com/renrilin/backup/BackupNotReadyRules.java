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
	public static final BackupNotReadyCode getBackupNotReadyCode(BackupServerV1 backupSource) {
		BackupNotReadyCode backupNotReadyCode = null;
		
		// first be sure that we don't need to ask user for manifest migration
		if (backupSource.isUsingForBackup() && !backupSource.getManifestMgr().isInitialized() && 
				backupSource.getManifestMgr().getPropertiesWithoutInitializing() != null
				&& backupSource.getManifestMgr().getPropertiesWithoutInitializing().isMigrationNeeded()) {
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
				BackupNotReadyCode disabledCode = backupSource.getBackupManager().getBackupNotReadyCode();
				if (disabledCode != null) {
					backupNotReadyCode = disabledCode;
				}
			}
		}
		
		return backupNotReadyCode;
	}

	/**
	 * May a restore run from a destination that is not ready for backup? Codes that only stop backup (disabled,
	 * paused, busy, license limit, capacity) never stop a restore. Codes about the client's own manifest (not
	 * initialized, moved, migration, maintenance, invalid block number) stop it unless the files restored are another
	 * source's (related), which come from the destination's archive, and that archive is not this computer's.
	 * Any other code (not available, exception) stops it.
	 */
	public static final boolean isOkForRestore(BackupNotReadyCode code, boolean restoringRelated, boolean thisComputer) {
		switch (code) {
		case DISABLED:
		case PAUSED:
		case BUSY:
		case LICENSE_LIMIT_REACHED:
		case CAPACITY_REDUCED:
			return true;
		case MANIFEST_NOT_INITIALIZED:
		case MANIFEST_MOVED:
		case MANIFEST_MIGRATION_NEEDED:
		case MANIFEST_MAINTENANCE:
		case INVALID_BLOCK_NUMBER:
			return restoringRelated && !thisComputer;
		default:
			return false;
		}
	}
}
