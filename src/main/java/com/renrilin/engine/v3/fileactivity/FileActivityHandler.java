/*
 * The watcher and the scans feed one listener that sends each change to handleFileEvent. It reads
 * the path's previous entry, builds the new one from disk or marks the old one deleted, and writes
 * it. Only if the type, deleted flag, lastModified or length changed does it pass the path to the
 * sessions. Handling a change, updating roots and case cleanup each hold the handler's lock, and
 * the two full passes over the view take that lock again for each path. Offering an event to a
 * session only puts it into that session's queue in local storage, and the sessions take it from
 * there.
 */
package com.renrilin.engine.v3.fileactivity;

import com.renrilin.engine.v3.IDataSession;
import com.renrilin.engine.v3.IForensicsSessionService;
import com.renrilin.engine.v3.IPlanNetworkService;
import com.renrilin.engine.v3.datasession.BackupSessionId;
import com.renrilin.engine.v3.datasession.BackupSessionStateService;
import com.renrilin.engine.v3.event.RootPathsUpdateEvent;
import com.renrilin.engine.v3.localstorage.DataSyncUid;
import com.renrilin.engine.v3.localstorage.ILocalFilePathIterator;
import com.renrilin.engine.v3.localstorage.ILocalStorageService;
import com.renrilin.engine.v3.localstorage.LocalFile;
import com.renrilin.engine.v3.localstorage.LocalStorageResult;
import com.renrilin.engine.v3.settings.V3EngineSettingsService;
import com.renrilin.event.IListener;
import com.renrilin.io.FileUtilityService;
import com.renrilin.io.filewatcher.events.AFileChangeEvent;
import com.renrilin.io.filewatcher.events.DirectoryRequiresScanEvent;
import com.renrilin.io.filewatcher.events.FileEvent;
import com.renrilin.io.path.PathV3;
import com.renrilin.keys.PlanUid;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.transport.FileType;
import com.google.common.eventbus.EventBus;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.function.BiConsumer;

/**
 * Where the file activity that the watcher and the scans report goes: it keeps the engine's local file view (what
 * the engine last saw of each path) up to date. The scans hold it (synchronized) while they check a path, so no
 * other activity is handled meanwhile. Paths on a root (volume) that went away are not taken as deleted. Made by
 * {@link #of} (FileActivityService), it also hands each path whose state changed to the data sessions of the plans
 * that select it (the backup sessions, and the forensics session when the forensics plan selects it): a change the
 * watcher saw waits for the session's next run, a path a scan found goes into the run's current queue. A new
 * directory the watcher saw is scanned (DirectoryRequiresScanEvent), so what came into it before it was watched is
 * found.
 */
public class FileActivityHandler {

	private static final Logger log = LoggerFactory.getLogger(FileActivityHandler.class, "V3E::");

	private final ILocalStorageService localStorageService;
	private final FileUtilityService fileUtilityService;
	/**
	 * Roots reported as removed and not added back since; read and changed only under the
	 * handler's lock.
	 */
	private final Set<PathV3> removedRoots = new HashSet<>();
	/**
	 * Only file change events are handled; a FileScannedEvent marks the change as found by a scan,
	 * which sends it to the session's current queue instead of the next run's.
	 */
	private final IListener listener = event -> {
		if (event instanceof AFileChangeEvent) {
			AFileChangeEvent change = (AFileChangeEvent) event;
			handleFileEvent(new FileEvent(change.getFilepath(), change.getDirectory()),
					event instanceof V3FileChangePublisher.FileScannedEvent);
		}
	};
	/** The sessions' side; null in a handler that only keeps the local file view. */
	private final BackupSessionStateService backupSessionStateService;
	private final IForensicsSessionService forensicsSessionService;
	private final V3EngineSettingsService settingsService;
	private final EventBus engineEventBus;
	private final Executor eventNotificationExecutor;

	public FileActivityHandler(ILocalStorageService localStorageService, FileUtilityService fileUtilityService) {
		// Builds a view-only handler: with every session-side collaborator null, handleFileEvent
		// stops right after writing the local file view.
		this(localStorageService, fileUtilityService, null, null, null, null, null);
	}

	private FileActivityHandler(ILocalStorageService localStorageService, FileUtilityService fileUtilityService,
			BackupSessionStateService backupSessionStateService, IForensicsSessionService forensicsSessionService,
			V3EngineSettingsService settingsService, EventBus engineEventBus, Executor eventNotificationExecutor) {
		this.localStorageService = localStorageService;
		this.fileUtilityService = fileUtilityService;
		this.backupSessionStateService = backupSessionStateService;
		this.forensicsSessionService = forensicsSessionService;
		this.settingsService = settingsService;
		this.engineEventBus = engineEventBus;
		this.eventNotificationExecutor = eventNotificationExecutor;
	}

	/**
	 * The engine's handler: events it raises are posted on the engine's bus from the executor, never under its lock.
	 */
	public static FileActivityHandler of(ILocalStorageService localStorageService,
			BackupSessionStateService backupSessionStateService, IForensicsSessionService forensicsSessionService,
			IPlanNetworkService planNetworkService, V3EngineSettingsService settingsService, EventBus engineEventBus,
			EventBus systemEventBus, Executor eventNotificationExecutor) {
		return new FileActivityHandler(localStorageService, new FileUtilityService(), backupSessionStateService,
				forensicsSessionService, settingsService, engineEventBus, eventNotificationExecutor);
	}

	/**
	 * What the file watcher and the scans report (changes and scanned paths) goes to this listener.
	 */
	public IListener getListener() {
		return listener;
	}

	public synchronized void updateRootPaths(RootPathsUpdateEvent event) {
		// Added roots leave the set first and removed ones join after, so a root listed in both
		// ends up removed.
		removedRoots.removeAll(event.getAddedPaths());
		removedRoots.addAll(event.getRemovedPaths());
	}

	/**
	 * A change at a path that a scan found (its delete check): as {@link #handleFileEvent(FileEvent, boolean)}.
	 */
	public void handleFileEvent(FileEvent event) {
		// Callers outside the listener count as scans, so their paths go to the sessions' current
		// queues.
		handleFileEvent(event, true);
	}

	/**
	 * A change at a path: the local file view gets the path's state on disk now (a changed file loses its session
	 * tags, so each session takes it again), or, when the path is gone, its last entry marked deleted. When that
	 * state differs from the entry before, the interested sessions get the path.
	 */
	synchronized void handleFileEvent(FileEvent event, boolean scanned) {
		String path = event.getFilepath();
		File file = new File(path);
		LocalStorageResult<LocalFile> previous = localStorageService.localFileViewGet(path);
		// The previous entry's excluded plans carry over whether the path still exists or is now
		// deleted; an unknown path starts with none.
		Set<com.renrilin.keys.PlanUid> excludedFor = previous.isPresent() ? previous.get().getExcludedForPlanUids()
				: Collections.emptySet();
		LocalFile now;
		if (fileUtilityService.fileActuallyExists(file)) {
			FileType type = file.isDirectory() ? FileType.DIR : FileType.FILE;
			// A directory is recorded with length 0, so only its type, deleted flag and
			// lastModified can make it differ from its previous entry.
			now = new LocalFile(type, file.lastModified(), file.isDirectory() ? 0L : file.length(), false, false,
					excludedFor, null);
		} else if (isOnRemovedRoot(path)) {
			log.debug("Ignoring activity of a path on a removed root. path={}", path);
			return;
		} else if (previous.isPresent()) {
			LocalFile last = previous.get();
			now = new LocalFile(last.getFileType(), last.getLastModified(), last.getLength(), last.isUntrackedParentPath(),
					true, excludedFor, last.getMetadataChecksum());
		} else {
			// An unknown path that is already gone leaves no entry at all.
			log.debug("Ignoring activity of an unknown path that is gone. path={}", path);
			return;
		}
		// If the write fails, no session is told, so sessions never get a state the view does not
		// hold.
		if (!localStorageService.localFileViewPut(path, now)) {
			log.warn("Unable to record file activity. path={}", path);
			return;
		}
		// View-only handlers stop here, and so do events that left the state as it was, such as a
		// second watcher event for the same write.
		if (backupSessionStateService == null || (previous.isPresent() && sameState(previous.get(), now))) {
			return;
		}
		// Only a watcher event, not a scan, for a directory that is new or was deleted before asks
		// for a scan of it.
		if (!scanned && now.getFileType() == FileType.DIR && !now.isDeletedEvent()
				&& (!previous.isPresent() || previous.get().isDeletedEvent())) {
			eventNotificationExecutor.execute(() -> engineEventBus.post(new DirectoryRequiresScanEvent(path)));
		}
		FileActivityEvent activity = new FileActivityEvent(path, now);
		// The settings decide which plans are interested in the path; every backup session of each
		// interested plan gets the path, one per destination.
		V3EngineSettingsService.PathInterestInfo interest = settingsService.getInterestedPlans(activity.getPath());
		for (PlanUid planUid : interest.interestedBackupPlans) {
			for (BackupSessionId id : backupSessionStateService.getBackupSessionIds(planUid)) {
				backupSessionStateService.getBackupSession(id).ifPresent(s -> offer(s, activity, scanned));
			}
		}
		// The forensics session is asked only about selected paths, and gets the path only when
		// its own plan is interested too.
		if (interest.selected) {
			forensicsSessionService.getForensicsSession()
					.filter(s -> settingsService.isInterested(Optional.of(s.getPlanUid()), activity.getPath()))
					.ifPresent(s -> offer(s, activity, scanned));
		}
	}

	/**
	 * Compares only type, deleted flag, lastModified and length; a change in the excluded plans or
	 * the metadata checksum alone reaches no session.
	 */
	private static boolean sameState(LocalFile before, LocalFile now) {
		return before.getFileType() == now.getFileType() && before.isDeletedEvent() == now.isDeletedEvent()
				&& before.getLastModified() == now.getLastModified() && before.getLength() == now.getLength();
	}

	/**
	 * scanned chooses the current queue (enqueueImmediate) over the next run's queue; a refused
	 * offer is only logged, and the view keeps the new state.
	 */
	private static void offer(IDataSession session, FileActivityEvent activity, boolean scanned) {
		boolean kept = scanned ? session.enqueueImmediate(activity) : session.enqueue(activity);
		if (!kept) {
			log.warn("Unable to queue file activity for session {}. path={}", session, activity.getFilePath());
		}
	}

	/**
	 * Hands every path of the local file view that the sessions' plans select, and that a session has not taken
	 * yet (no tag of its data sync uid), to that session's current queue.
	 *
	 * @return whether the whole view was gone through
	 */
	public boolean loadFileActivity(Set<BackupSessionId> sessions) {
		// A session tagged with its current data sync uid has already taken the path; a session
		// with no uid stored counts as untagged, so it gets every selected path.
		return forEachLocalFile((path, localFile) -> {
			Set<PlanUid> interested = settingsService.getInterestedPlans(
					new PathV3(path, localFile.getFileType() == FileType.DIR)).interestedBackupPlans;
			for (BackupSessionId id : sessions) {
				if (interested.contains(id.getPlanUid()) && !isTagged(localFile, id)) {
					backupSessionStateService.getBackupSession(id)
							.ifPresent(s -> offer(s, new FileActivityEvent(path, localFile), true));
				}
			}
		});
	}

	/**
	 * Hands every path of the local file view that the plans now exclude (in their path set but left out by a
	 * pattern), and whose exclusion a session of the plan has not taken yet, to that session: its extraction finds
	 * the path excluded and removes it from the backup.
	 *
	 * @return whether the whole view was gone through
	 */
	public boolean removeExcludedFiles(Set<PlanUid> planUids) {
		return forEachLocalFile((path, localFile) -> {
			// Only the plans whose patterns leave the path out count; a path outside a plan's path
			// set is not in excludedBackupPlans for that plan.
			Set<PlanUid> excluded = settingsService.getInterestedPlans(
					new PathV3(path, localFile.getFileType() == FileType.DIR)).excludedBackupPlans;
			for (PlanUid planUid : planUids) {
				if (!excluded.contains(planUid)) {
					continue;
				}
				for (BackupSessionId id : backupSessionStateService.getBackupSessionIds(planUid)) {
					// The exclusion tag records that this session has already taken the path's
					// exclusion, so a second pass does not offer it again.
					if (!BackupSessionTagUtil.isExcludeTagged(localStorageService, localFile, path, id)) {
						backupSessionStateService.getBackupSession(id)
								.ifPresent(s -> offer(s, new FileActivityEvent(path, localFile), true));
					}
				}
			}
		});
	}

	private boolean isTagged(LocalFile localFile, BackupSessionId id) {
		LocalStorageResult<DataSyncUid> uid =
				localStorageService.backupSessionDataGetDataSyncUid(id);
		return uid.isPresent() && localFile.isTagged(id, uid.get());
	}

	private boolean forEachLocalFile(BiConsumer<String, LocalFile> action) {
		// try-with-resources closes the iterator on every exit, including the early return on
		// interrupt.
		try (ILocalFilePathIterator it = localStorageService.localFileViewGetPathIterator(null)) {
			for (it.seekToStart(); it.valid(); it.next()) {
				// An interrupt ends the pass early with false, so callers can tell a partial pass
				// from a full one.
				if (Thread.currentThread().isInterrupted()) {
					return false;
				}
				// Held per path, so the watcher's changes go on between the paths.
				synchronized (this) {
					action.accept(it.getPath(), it.getRecordForPath());
				}
			}
			return true;
		} catch (IOException | RuntimeException e) {
			// A failure in reading the view or in an action ends the pass; the paths handled
			// before it stay handled.
			log.warn("Unable to go through the local file view", e);
			return false;
		}
	}

	private boolean isOnRemovedRoot(String path) {
		// The path is tested as a file path; a root contains it when it lies under that root.
		PathV3 p = new PathV3(path, false);
		for (PathV3 root : removedRoots) {
			if (root.contains(p)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * A path whose name on disk is now spelled in another case: its entry under the old spelling goes (the next
	 * scan records the new one).
	 */
	public synchronized void cleanupFileCaseChange(String path, LocalStorageResult<LocalFile> localFileResult) {
		// When the view has no entry for the path, there is nothing to remove.
		if (!localFileResult.isPresent()) {
			return;
		}
		String onDisk = fileUtilityService.getPathOnDisk(new File(path));
		// Only a different spelling that matches when case is ignored counts; a null result or a
		// different name on disk leaves the entry in place.
		if (onDisk != null && !onDisk.equals(path) && onDisk.equalsIgnoreCase(path)) {
			log.debug("Path changed case on disk, removing old entry. path={}, onDisk={}", path, onDisk);
			localStorageService.localFileViewRemove(path);
		}
	}

	/**
	 * The local file view keeps no forensics state of its own yet (forensics activity goes to the forensics store),
	 * so there is nothing to clean for the forensics plan: the entry comes back as it was.
	 */
	public LocalFile cleanupForensics(String path, LocalFile localFile,
			V3EngineSettingsService.PathInterestInfo interestInfo) {
		return localFile;
	}
}
