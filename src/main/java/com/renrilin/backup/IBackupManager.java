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
}
