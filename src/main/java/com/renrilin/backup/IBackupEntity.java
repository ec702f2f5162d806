package com.renrilin.backup;

import com.renrilin.backup.event.IBackupEvent;
import com.renrilin.backup.identity.ArchiveType;
import com.renrilin.backup.manifest.OutOfSpaceStats;
import com.renrilin.backup.manifest.maintenance.ArchiveMaintenanceStats;
import com.renrilin.backup.restore.RestoreStats;
import com.renrilin.backup.save.BackupStats;
import com.renrilin.keys.ComputerGuid;
import com.renrilin.keys.DestinationGuid;
import com.renrilin.logging.Logger;
import com.renrilin.messaging.IMessage;
import com.renrilin.messaging.ISession;
import com.renrilin.messaging.MessageException;

import java.io.IOException;

/**
 * Common API of a backup entity. IBackupClient extends it and redeclares several of these methods
 * with identical signatures, so one implementation satisfies both.
 */
public interface IBackupEntity
{
	/**
	 * Plain int constants rather than an enum. Values rise from the same session provider (0)
	 * through the same LAN (1) to WAN (2), so a smaller number means a nearer connection.
	 */
	public interface Distance
	{
		/**
		 * Connected to the same session provider
		 */
		public static final int DIRECT = 0;
		/**
		 * Connected to a different session provider but on the same LAN
		 */
		public static final int LAN = 1;
		/**
		 * Connected to a session provider not on the same LAN
		 */
		public static final int WAN = 2;
	}

	/**
	 * Passed to disconnectFromSession and closeEntity to record why the entity is being dropped.
	 */
	public enum DisconnectReason
	{
		UNKNOWN,

		SHUTDOWN,
		NOT_USING_FOR_BACKUP,
		CLI_COMMAND,

		/**
		 * Cases when disconnect is necessary to handle two local backups merging into a single authority/storage
		 */
		AUTHORITY_AND_STORAGE_MERGE,
		SWAP_BACKUP_CLIENT,

		/**
		 * This is possibly a misconfiguration - so we disconnect so the user can address the issue
		 */
		NOT_POSSIBLE_BACKUP_SOURCE
	}

	/**
	 * Reason given to closeSession; the two-argument overload also carries the Throwable that
	 * triggered the close.
	 */
	public enum CloseSessionReason
	{
		UNKNOWN,

		CLOSING_ENTITY,
		UNAUTHORIZED_FOR_TOO_LONG,
		VALIDATING_FOR_TOO_LONG,
		BACKUP_STALLED,
		PROBLEM_CLEARING_REMOTE_MANIFEST,
		BACKUP_READY_CHECK_FAILED,
		RESET_WORK_QUEUE,
		DATA_FILE_IO_EXCEPTION,
		MEMORY_EXCEPTION,
		MANIFEST_NOT_INITIALIZED,
		WORKER_EXCEPTION
	}

	public ArchiveType getArchiveType();

	public boolean isBackupClient();

	public boolean isSameOwner();

	public boolean isChild();

	public boolean isThisComputer();

	public void connectToSession(ISession session);

	public boolean disconnectFromSession(ISession session, DisconnectReason reason);

	public void authorize();

	public boolean isLocalBackup();

	public int getDistance();

	/**
	 * Compares this entity's distance with clientB's; the Distance constants give the scale.
	 */
	public int compareDistance(IBackupEntity clientB);

	public long getConnectTime();

	public void closeEntity(DisconnectReason reason);

	public long dumpManifest(long fileBufferSize, boolean compress, boolean infoOnly);

	public void verifyBlockManifest(boolean ignoreLastManifestUpdateTime);

	public void diagnoseBlockManifest(
		boolean ignoreLastManifestUpdateTime, boolean updateMinimumBackupSizeBeforeOffsite);

	public void repairFileManifest();

	public void clearManifest();

	public boolean isConnected();

	public boolean isBlacklisted();

	/**
	 * Also declared on IBackupClient with the same signature; one implementation serves both
	 * interfaces.
	 */
	public void backupReady(BackupNotReadyCode code);

	public void backupNotReady(BackupNotReadyCode code);

	public BackupNotReadyCode getBackupNotReadyCode();

	/**
	 * @return true if this BackupClient is ready to backup (has been set to backup and has been validated)
	 */
	public boolean isBackupReady();

	public boolean isAuthorized();

	public boolean isUsingForBackup();

	/**
	 * Also declared on IBackupClient; the return value is defined by the implementation.
	 */
	public boolean setUsingForBackup(boolean using, boolean initialize);

	public BackupStats getStats();

	public RestoreStats getRemoteRestoreStats();

	public void sendEvent(IBackupEvent event);

	public void sendEventSynchronously(IBackupEvent event);

	public ISession getSession();

	public long getSessionId();

	public void closeSession(CloseSessionReason reason);

	/**
	 * Use this overload when an exception caused the close, so the cause travels with the reason.
	 */
	public void closeSession(CloseSessionReason reason, Throwable exception);

	public void sendMessage(IMessage message) throws MessageException;

	public BackupManager getBackupManager();

	public BackupId getBackupId();

	public long getSourceId();

	public ComputerGuid getSourceGuid();

	public long getTargetId();

	public DestinationGuid getTargetGuid();

	public String getIdPair();

	public long getRemoteId();

	public boolean isInUse();

	public boolean isBackingUp();

	public boolean isArchiveBeingMaintained();

	/**
	 * TODO: BackupFileSet: This should not be exposed here. Should be handled by the ArchiveManifest.
	 * @param stats
	 */
	public void setArchiveMaintenanceStats(ArchiveMaintenanceStats stats);

	/**
	 * @param stats
	 * @return true if this is the first time we've been notified the client is out of space
	 */
	public boolean setOutOfSpace(OutOfSpaceStats stats);

	public void setBackupSystemStarted(boolean started);

	public boolean isRemoteRestoring();

	public boolean isValidating();

	public boolean initializeArchive();

	public void closeArchiveFiles();

	public void clearArchiveFileCache();

	public void resetArchiveProperties();

	public String getArchiveFolderPath();

	public BackupStats initArchiveStats();

	public long getLastBackupTimestamp() throws IOException;

	public void logArchiveInfo();

	public void deleteArchiveFiles();

}
