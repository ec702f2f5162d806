/*
 * Declares the v3 backup local storage as one service over several stores: the local file view by
 * path, per-session data and in-flight work, per-plan and per-destination data, and per-session
 * file activity queues. Reads return a LocalStorageResult that separates nothing stored from a
 * read error; most writes return a boolean. The file activity methods work in a cycle per session:
 * events are offered to the future queue, a flip makes them current, peek returns them until a
 * FinishedFilesEvent, and remove takes each off, keeping a path whose file changed after the
 * lastModProcessed given, say 150 against 100, for the next cycle.
 */
package com.renrilin.engine.v3.localstorage;

import com.renrilin.engine.v3.datasession.BackupSessionId;
import com.renrilin.engine.v3.datasession.SessionStats;
import com.renrilin.engine.v3.fileactivity.FileActivityEvent;
import com.renrilin.io.path.FileId;
import com.renrilin.keys.DestinationGuid;
import com.renrilin.keys.PlanUid;
import com.renrilin.service.IAuthorizedService;
import com.google.common.util.concurrent.Service;

import java.util.concurrent.locks.ReentrantLock;

/**
 * The v3 engine's backup local storage: the local file view (what the engine last saw of each path), the backup
 * sessions' data and their in-flight work.
 */
public interface ILocalStorageService extends IAuthorizedService {

	/**
	 * Held while the local file view is checked against the disk, so no other thread changes it meanwhile.
	 */
	ReentrantLock getLock();

	/**
	 * @param startPath where to start, or null for the first path
	 */
	ILocalFilePathIterator localFileViewGetPathIterator(String startPath);

	/**
	 * Empty means the path has no record in the view; an error means the view could not be read.
	 */
	LocalStorageResult<LocalFile> localFileViewGet(String path);

	boolean localFileViewPut(String path, LocalFile localFile);

	boolean localFileViewRemove(String path);

	LocalStorageResult<DataSyncUid> backupSessionDataGetDataSyncUid(BackupSessionId backupSessionId);

	/**
	 * The session's in-flight work on the file; present with null when there is none.
	 */
	LocalStorageResult<InFlightWorkItem> inFlightWorkGet(BackupSessionId backupSessionId, FileId fileId);

	/** The session's stats as last kept (empty: none kept). */
	LocalStorageResult<SessionStats> backupSessionDataGetBackupSessionStats(
			BackupSessionId backupSessionId);

	boolean backupSessionDataPutShouldCheckForExcludedFiles(BackupSessionId backupSessionId, boolean shouldCheck);

	/** Removes what the storage keeps for the backup session. */
	void backupSessionRemove(BackupSessionId backupSessionId);

	boolean planDataEnsureExists(PlanUid planUid);

	void planDataRemove(PlanUid planUid);

	boolean destinationDataEnsureExists(DestinationGuid destinationGuid);

	/** The size of the archive on the destination as last known; empty when never stored. */
	LocalStorageResult<Long> destinationDataGetRemoteArchiveSize(DestinationGuid destinationGuid);

	/**
	 * Pairs with destinationDataGetRemoteArchiveSize, which stays empty until a size has been
	 * stored here.
	 */
	boolean destinationDataPutRemoteArchiveSize(DestinationGuid destinationGuid, long remoteArchiveSize);

	/** A service that uses the storage: the storage waits for it to stop before it closes. */
	void addDependentService(Service service);

	/** Queues the file event for the backup session (future: after the next flip); false when it could not. */
	boolean backupSessionFileActivityOffer(BackupSessionId backupSessionId, FileActivityEvent event, boolean future);

	/** The session's next file event; a FinishedFilesEvent when its current queue is empty. */
	LocalStorageResult<FileActivityEvent> backupSessionFileActivityPeek(BackupSessionId backupSessionId);

	/** Takes the path off the session's current queue, keeping it for later if it changed after lastModProcessed. */
	boolean backupSessionFileActivityRemove(BackupSessionId backupSessionId, String path, long lastModProcessed);

	/** Makes the session's future events current; true when the queues were flipped. */
	boolean backupSessionFileActivityFlipOrFlush(BackupSessionId backupSessionId);
}
