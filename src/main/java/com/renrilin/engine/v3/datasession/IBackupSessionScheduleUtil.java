package com.renrilin.engine.v3.datasession;

/**
 * When a backup session runs next.
 */
public interface IBackupSessionScheduleUtil {

	/** The time (ms) of the session's next run, from its state and stats and its plan's backup interval. */
	long getNextScheduledTimestamp(BackupSession session, BackupSessionControllerService controllerService);

	/** The first time (ms) at or after timestamp (and at least a second from now) within the session's run window. */
	long getNextAvailableTimestamp(BackupSession session, Long timestamp);

	/** The first time (ms) from now within the session's run window. */
	long getNextAvailableTimestamp(BackupSession session);
}
