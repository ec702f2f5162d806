package com.renrilin.backup;

import com.renrilin.messaging.ISession;

/**
 * The type of a backup manager: the engine's backup manager and the service's backup controller are one.
 */
public interface IBackupManager {

	/**
	 * Ends the backup work with the computer of the given guid over the given (ended) session.
	 *
	 * @return true if something was disconnected
	 */
	boolean disconnect(long guid, ISession session);

	/**
	 * Disconnects the backup entity of the given side between the two computers from its session (the session stays
	 * open).
	 *
	 * @return false when there is no such entity or it did not disconnect
	 */
	boolean disconnect(boolean target, long sourceGuid, long targetGuid);

	/**
	 * The backup entity of the given side between the two computers (target true: the backup client, this computer
	 * backing up to the target; false: the backup server, the archive this computer holds for the source), or null
	 * when there is none.
	 */
	Object getBackupEntity(boolean target, long sourceGuid, long targetGuid);

	/**
	 * The server side (the archive this computer holds) of the backup from the source to the target, or null.
	 */
	Object getBackupServer(long sourceGuid, long targetGuid);

	/** Starts the backup system. */
	void start();

	/** Stops the backup system. */
	void stop();

	/** Enables or disables backup; a disabled system reports the given code as its reason. */
	void enableBackup(boolean enable, BackupNotReadyCode notReadyCode);

	/** The ciphers of the current data key, or null when there is no data key. */
	BackupCiphers getBackupCiphers();

	/** Logs the backup system's state (its queues, entities and backup sets) for "dump backup". */
	void log();
}
