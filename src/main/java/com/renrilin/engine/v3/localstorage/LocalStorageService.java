/*
 * Serves the v3 backup engine's reads and writes against its local LevelDB store. That store holds
 * the local file view, per-session backup data and file activity queues, in-flight work, plan data
 * and destination data. Each table method turns an IOException into a logged warning plus either
 * false or an error LocalStorageResult, so callers can tell a missing record (empty) from a failed
 * read (error). File activity calls go through the queues object, which keeps its own per-session
 * cache and rewrites the session record's queue pointer on a flip. The store is opened in startUp
 * and closed in shutDown only after registered dependent services have stopped or timed out.
 */
package com.renrilin.engine.v3.localstorage;

import com.renrilin.engine.v3.datasession.BackupSessionId;
import com.renrilin.engine.v3.datasession.SessionStats;
import com.renrilin.engine.v3.localstorage.LocalStorageResult.LocalStorageErrorCode;
import com.renrilin.engine.v3.fileactivity.FileActivityEvent;
import com.renrilin.engine.v3.localstorage.leveldb.LevelDbBackupSessionQueues;
import com.renrilin.engine.v3.localstorage.leveldb.LevelDbLocalFilePathIterator;
import com.renrilin.engine.v3.localstorage.leveldb.LevelDbLocalStorage;
import com.renrilin.engine.v3.localstorage.leveldb.LevelDbPlanData;
import com.renrilin.engine.v3.localstorage.leveldb.LocalStorageAdapter;
import com.renrilin.featuretoggle.AssociatedFeatureToggle;
import com.renrilin.featuretoggle.FeatureToggle;
import com.renrilin.io.path.FileId;
import com.renrilin.keys.DestinationGuid;
import com.renrilin.keys.PlanUid;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.protos.client.V3LocalStorage.BackupSessionDataRecord;
import com.renrilin.protos.client.V3LocalStorage.DestinationDataRecord;
import com.renrilin.protos.client.V3LocalStorage.InFlightWorkRecord;
import com.renrilin.protos.client.V3LocalStorage.LocalFileRecord;
import com.renrilin.service.AuthScope;
import com.google.common.util.concurrent.AbstractIdleService;
import com.google.common.util.concurrent.Service;
import com.google.inject.Inject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.locks.ReentrantLock;

/**
 * The v3 engine's backup local storage: one LevelDB store (LevelDbLocalStorage, "ldb" in the v3 metadata folder)
 * opened at start and closed at stop, once the services that use it have stopped.
 */
@AuthScope
@AssociatedFeatureToggle(FeatureToggle.V3_PUSH_ENGINE)
public class LocalStorageService extends AbstractIdleService implements ILocalStorageService {

	private static final Logger log = LoggerFactory.getLogger(LocalStorageService.class, "V3E::");

	/**
	 * The one store that every table accessor below reads through. planData and queues are built
	 * from it in the constructor, so all three share one database.
	 */
	private final LevelDbLocalStorage storage;
	private final IPlanData planData;
	private final LevelDbBackupSessionQueues queues;
	private final ReentrantLock lock = new ReentrantLock();
	/**
	 * Services registered here are awaited in shutDown before the store is closed. The
	 * synchronized wrapper lets addDependentService be called from any thread.
	 */
	private final List<Service> dependentServices = Collections.synchronizedList(new ArrayList<>());

	@Inject
	LocalStorageService() {
		// Injection path: the store sits at the default LevelDB file path, while the public
		// constructor lets another store be supplied.
		this(new LevelDbLocalStorage(LevelDbLocalStorage.getLevelDbFilePath()));
	}

	public LocalStorageService(LevelDbLocalStorage storage) {
		this.storage = storage;
		this.planData = new LevelDbPlanData(storage.getPlanDataFile());
		this.queues = new LevelDbBackupSessionQueues(storage);
	}

	@Override
	protected void startUp() throws IOException {
		// The store must be open before any table method is used. An IOException here propagates
		// out of startUp, so the service fails to start.
		storage.open();
		log.info("STARTED {}", getClass().getSimpleName());
	}

	@Override
	protected void shutDown() {
		// The loop runs over a copy, so registrations during shutdown do not disturb it. Each
		// service gets up to 10 seconds, so three services that never stop delay the close by
		// about 30 seconds.
		for (Service service : new ArrayList<>(dependentServices)) {
			try {
				service.awaitTerminated(10, TimeUnit.SECONDS);
			} catch (TimeoutException | IllegalStateException e) {
				log.warn("Dependent service did not stop cleanly: {}", service, e);
			}
		}
		// Closed last so that dependents have finished with the store before it goes away.
		storage.close();
		log.info("STOPPED {}", getClass().getSimpleName());
	}

	@Override
	public void addDependentService(Service service) {
		dependentServices.add(service);
	}

	@Override
	public ReentrantLock getLock() {
		return lock;
	}

	@Override
	public ILocalFilePathIterator localFileViewGetPathIterator(String startPath) {
		return new LevelDbLocalFilePathIterator(storage.getLocalFileViewFile(), startPath);
	}

	@Override
	public LocalStorageResult<LocalFile> localFileViewGet(String path) {
		try {
			LocalFileRecord record = storage.getLocalFileViewFile().getRecord(path);
			// A path with no record gives an empty result, not an error.
			return record == null ? LocalStorageResult.empty() : LocalStorageResult.of(LocalStorageAdapter.toLocalFile(record));
		} catch (IOException e) {
			log.warn("Unable to read the local file view, path={}", path, e);
			return LocalStorageResult.error(LocalStorageErrorCode.LOCAL_FILE_VIEW_IO_ERROR);
		}
	}

	@Override
	public boolean localFileViewPut(String path, LocalFile localFile) {
		try {
			// Overwrites any record already at the path. The method returns true only when the
			// write completed without an IOException.
			storage.getLocalFileViewFile().putRecord(path, LocalStorageAdapter.toLocalFileRecord(localFile));
			return true;
		} catch (IOException e) {
			log.warn("Unable to write the local file view, path={}", path, e);
			return false;
		}
	}

	@Override
	public boolean localFileViewRemove(String path) {
		try {
			storage.getLocalFileViewFile().removeRecord(path);
			return true;
		} catch (IOException e) {
			log.warn("Unable to remove from the local file view, path={}", path, e);
			return false;
		}
	}

	@Override
	public LocalStorageResult<DataSyncUid> backupSessionDataGetDataSyncUid(BackupSessionId backupSessionId) {
		try {
			BackupSessionDataRecord record = storage.getBackupSessionDataFile().getRecord(backupSessionId);
			// The result is empty both when the session has no record and when its record has no
			// data sync uid set.
			return record == null || !record.hasDataSyncUid() ? LocalStorageResult.empty()
					: LocalStorageResult.of(DataSyncUid.of(record.getDataSyncUid()));
		} catch (IOException e) {
			log.warn("Unable to read the backup session data of {}", backupSessionId, e);
			return LocalStorageResult.error(LocalStorageErrorCode.BACKUP_SESSION_DATA_IO_ERROR);
		}
	}

	@Override
	public LocalStorageResult<SessionStats> backupSessionDataGetBackupSessionStats(BackupSessionId backupSessionId) {
		try {
			BackupSessionDataRecord record = storage.getBackupSessionDataFile().getRecord(backupSessionId);
			if (record == null) {
				return LocalStorageResult.empty();
			}
			SessionStats stats = new SessionStats(backupSessionId);
			stats.setLastBackupTimestamp(record.getLastBackupTs());
			stats.setLastCompletedBackupTimestamp(record.getLastCompletedBackupTs());
			stats.setResumeTimestamp(record.getResumeTs());
			// The queued and scheduled file counts are longs in the record and are narrowed here
			// with an int cast.
			stats.setNumRemainingFilesToBackup((int) record.getFilesQueuedToCurrent());
			stats.setNumRemainingSourceBytes(record.getBytesQueuedToCurrent());
			stats.setNumScheduledFiles((int) record.getFilesScheduledForFuture());
			stats.setNumScheduledBytes(record.getBytesScheduledForFuture());
			return LocalStorageResult.of(stats);
		} catch (IOException e) {
			log.warn("Unable to read the backup session data of {}", backupSessionId, e);
			return LocalStorageResult.error(LocalStorageErrorCode.BACKUP_SESSION_DATA_IO_ERROR);
		}
	}

	@Override
	public boolean backupSessionDataPutShouldCheckForExcludedFiles(BackupSessionId backupSessionId, boolean shouldCheck) {
		try {
			// Read-modify-write: the record must already exist, for example because the queues
			// created it when the session was first touched. Otherwise nothing is written and
			// false is returned. toBuilder keeps every other field.
			BackupSessionDataRecord record = storage.getBackupSessionDataFile().getRecord(backupSessionId);
			if (record == null) {
				log.warn("Unable to mark excluded files check for unknown backup session {}", backupSessionId);
				return false;
			}
			storage.getBackupSessionDataFile().putRecord(backupSessionId,
					record.toBuilder().setShouldCheckForExcludedFiles(shouldCheck).build());
			return true;
		} catch (IOException e) {
			log.warn("Unable to write the backup session data of {}", backupSessionId, e);
			return false;
		}
	}

	@Override
	public void backupSessionRemove(BackupSessionId backupSessionId) {
		try {
			// The queues are cleared first; if that throws, the record removal is skipped and the
			// record keeps its queue pointer. Any IOException is only logged, and the caller gets
			// no sign of it.
			queues.remove(backupSessionId);
			storage.getBackupSessionDataFile().removeRecord(backupSessionId);
		} catch (IOException e) {
			log.warn("Unable to remove the backup session data of {}", backupSessionId, e);
		}
	}

	@Override
	public LocalStorageResult<InFlightWorkItem> inFlightWorkGet(BackupSessionId backupSessionId, FileId fileId) {
		InFlightWorkItem item = new InFlightWorkItem(backupSessionId, fileId);
		try {
			// Only the record's presence matters. The returned item is the key rebuilt from the
			// arguments, not the stored record's content.
			InFlightWorkRecord record = storage.getInFlightWorkFile().getRecord(item);
			return record == null ? LocalStorageResult.empty() : LocalStorageResult.of(item);
		} catch (IOException e) {
			log.warn("Unable to read the in-flight work of {}", backupSessionId, e);
			return LocalStorageResult.error(LocalStorageErrorCode.IN_FLIGHT_WORK_IO_ERROR);
		}
	}

	@Override
	public boolean planDataEnsureExists(PlanUid planUid) {
		// Delegates to planData, which works on the store's plan data file; this class adds no I/O
		// handling for plan data.
		return planData.ensureExists(planUid);
	}

	@Override
	public void planDataRemove(PlanUid planUid) {
		planData.remove(planUid);
	}

	@Override
	public boolean destinationDataEnsureExists(DestinationGuid destinationGuid) {
		try {
			// An existing record is left as it is, so a stored archive size survives. The method
			// returns true whether the record was created or was already there.
			if (storage.getDestinationDataFile().getRecord(destinationGuid) == null) {
				storage.getDestinationDataFile().putRecord(destinationGuid, DestinationDataRecord.getDefaultInstance());
			}
			return true;
		} catch (IOException e) {
			log.warn("Unable to write the destination data of {}", destinationGuid, e);
			return false;
		}
	}

	@Override
	public LocalStorageResult<Long> destinationDataGetRemoteArchiveSize(DestinationGuid destinationGuid) {
		try {
			DestinationDataRecord record = storage.getDestinationDataFile().getRecord(destinationGuid);
			// Right after destinationDataEnsureExists this returns empty, because the default
			// instance it stored has no remote archive size set.
			return record == null || !record.hasRemoteArchiveSize() ? LocalStorageResult.empty()
					: LocalStorageResult.of(record.getRemoteArchiveSize());
		} catch (IOException e) {
			log.warn("Unable to read the destination data of {}", destinationGuid, e);
			return LocalStorageResult.error(LocalStorageErrorCode.DESTINATION_DATA_IO_ERROR);
		}
	}

	@Override
	public boolean destinationDataPutRemoteArchiveSize(DestinationGuid destinationGuid, long remoteArchiveSize) {
		try {
			DestinationDataRecord record = storage.getDestinationDataFile().getRecord(destinationGuid);
			// destinationDataEnsureExists must run first; without a record nothing is written and
			// false is returned.
			if (record == null) {
				log.warn("Unable to save the archive size of unknown destination {}", destinationGuid);
				return false;
			}
			storage.getDestinationDataFile().putRecord(destinationGuid,
					record.toBuilder().setRemoteArchiveSize(remoteArchiveSize).build());
			return true;
		} catch (IOException e) {
			log.warn("Unable to write the destination data of {}", destinationGuid, e);
			return false;
		}
	}

	@Override
	public boolean backupSessionFileActivityOffer(BackupSessionId backupSessionId, FileActivityEvent event, boolean future) {
		try {
			// future set to true routes the event to the future queue, false to the current one.
			// The first queue call for a session also creates its backup session data record if it
			// is missing.
			queues.offer(backupSessionId, event, future);
			return true;
		} catch (IOException e) {
			log.warn("Unable to queue {} for {}", event, backupSessionId, e);
			return false;
		}
	}

	@Override
	public LocalStorageResult<FileActivityEvent> backupSessionFileActivityPeek(BackupSessionId backupSessionId) {
		try {
			// Whatever queues.peek returns is wrapped with of without a null check; only an
			// IOException becomes an error result.
			return LocalStorageResult.of(queues.peek(backupSessionId));
		} catch (IOException e) {
			log.warn("Unable to read the file activity of {}", backupSessionId, e);
			return LocalStorageResult.error(LocalStorageErrorCode.FILE_ACTIVITY_IO_ERROR);
		}
	}

	@Override
	public boolean backupSessionFileActivityRemove(BackupSessionId backupSessionId, String path, long lastModProcessed) {
		try {
			queues.remove(backupSessionId, path, lastModProcessed);
			return true;
		} catch (IOException e) {
			log.warn("Unable to remove {} from the file activity of {}", path, backupSessionId, e);
			return false;
		}
	}

	@Override
	public boolean backupSessionFileActivityFlipOrFlush(BackupSessionId backupSessionId) {
		try {
			// False comes back both when the queues report no flip and on an IOException, so false
			// alone does not say which happened.
			return queues.flipOrFlush(backupSessionId);
		} catch (IOException e) {
			log.warn("Unable to flip the file activity queues of {}", backupSessionId, e);
			return false;
		}
	}
}
