/*
 * An interface, extending the backup-entity contract, that a backup client implements, covering
 * backup control (authority, validation, readiness, stopping, scheduling), restore control with
 * per-file notifications, file-version queries and outgoing start and stop restore messages. Only
 * four members have bodies: a one-argument setValidationNeeded, a log prefix, a plan-UID flag and
 * a config check that goes through the backup manager. getStats is narrowed to BackupClientStats
 * for client callers.
 */
package com.renrilin.backup;

import com.renrilin.backup.manifest.FileContents;
import com.renrilin.backup.manifest.FileVersionSetBatch;
import com.renrilin.backup.manifest.OutOfSpaceStats;
import com.renrilin.backup.manifest.SecureFileVersion;
import com.renrilin.backup.manifest.maintenance.ArchiveMaintenanceStats;
import com.renrilin.backup.restore.BackupQueryData;
import com.renrilin.backup.restore.RestoreJob;
import com.renrilin.backup.restore.RestoreMetadata;
import com.renrilin.backup.save.BackupClientStats;
import com.renrilin.backup.save.BackupData;
import com.renrilin.hash.IDigestValue;
import com.renrilin.keys.MessageRequestGuid;
import com.renrilin.logging.Logger;
import com.renrilin.messaging.MessageException;

import java.io.IOException;

/**
 * Expected API of a backup client.
 */
public interface IBackupClient extends IBackupEntity {
	BackupManager getBackupManager();

	boolean isAuthority();

	void setAuthority(boolean authority);

	boolean isCloud();

	void setValidationNeeded(boolean needed, boolean restartValidation);

	/**
	 * Delegates with restartValidation set to false, so implementers write only the two-argument
	 * form and both overloads behave the same.
	 */
	default void setValidationNeeded(boolean needed) {
		setValidationNeeded(needed, false);
	}

	void setCacheMaintenanceStats(ArchiveMaintenanceStats stats);

	void setArchiveMaintenanceStats(ArchiveMaintenanceStats stats);

	boolean setUsingForBackup(boolean usingForBackup, boolean initialize);

	void stopBackup(BackupStopCode code);

	/**
	 * archiveModIdHolder is varargs, so callers may pass no value at all and implementations must
	 * accept an empty array.
	 */
	void updateAndSendBackupUsageStats(boolean send, boolean reset, Long... archiveModIdHolder);

	void setNextBackupTimestamp(Long timestamp, String sourceCode);

	@Deprecated
	void setResumeTimestamp(Long requestedId, long resetWaitMs);

	void backupReady(BackupNotReadyCode code);

	void backupNotReady(BackupNotReadyCode code);

	BackupNotReadyCode getBackupNotReadyCode();

	void validateManifest();

	void replaceManifest();

	void clearManifest();

	void dataKeyChanged(IDigestValue key);

	void maintainArchive(boolean notReadyToBackupMsg);

	RestoreJob getRestoreJob();

	void setRestoreJob(RestoreJob restoreJob);

	void stopRestore(boolean notify);

	void shutdownRestore();

	void restoreStarted();

	void restoreStopped(boolean notify, boolean closed, long serverId);

	void restoreNotReady();

	void fileRestoreStarted(SecureFileVersion fileVersion, short flags, int altLocationIndex,
		RestoreMetadata restoreMetadata);

	void fileRestoreFailed(SecureFileVersion fileVersion);

	void restoreBackupData(BackupData backupData);

	void getChildrenFileVersions(BackupQueryData queryData) throws IOException;

	void getAllVersions(BackupQueryData queryData) throws IOException;

	MessageRequestGuid searchFileVersions(BackupQueryData queryData, String str, boolean caseSensitive,
		BackupCiphers attributeCiphers, FileVersionSetBatch batch);

	void cancelSearchFileVersions(int searchId, long searchQueueTimeoutMs);

	void getFileContents(BackupQueryData queryData) throws MessageException;

	void deleteBackupFileTodoSet(Long backupFileTodoSetId);

	void dumpState();

	boolean setOutOfSpace(OutOfSpaceStats stats);

	void sendBackupReadyCheck();

	void sendStartRestoreMessage(RestoreJob restoreJob) throws MessageException;

	void sendStopRestoreMessage(RestoreJob restoreJob) throws MessageException;

	void logAndClose(String reason, Throwable e);

	/**
	 * Defaults to the constant "BC::"; implementations may override it to tell their log lines
	 * apart.
	 */
	default String getLogPrefix() {
		return "BC::";
	}

	/**
	 * Defaults to false, so a plan UID is required only where an implementation overrides this.
	 */
	default boolean isPlanUidRequired() {
		return false;
	}

	/**
	 * Relies on getBackupManager returning a non-null manager; a null one makes this default throw
	 * NullPointerException.
	 */
	default boolean isConfigValidForBackup() {
		return getBackupManager().isConfigValid();
	}

	void setSendUnencryptedPath(boolean sendUnencryptedPath);

	/**
	 * Covariant override of IBackupEntity.getStats, which returns BackupStats; callers holding an
	 * IBackupClient get BackupClientStats without a cast.
	 */
	@Override
	BackupClientStats getStats();
}
