package com.renrilin.engine.v3.fileactivity;

import com.renrilin.engine.v3.localstorage.ILocalStorageService;
import com.renrilin.engine.v3.localstorage.LocalFile;
import com.renrilin.engine.v3.localstorage.LocalStorageResult;
import com.renrilin.engine.v3.settings.V3EngineSettingsService;
import com.renrilin.io.FileUtilityService;
import com.renrilin.io.filewatcher.events.FileEvent;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.transport.FileType;

import java.io.File;
import java.util.Collections;
import java.util.Set;

/**
 * Where the file activity that the watcher and the scans report goes: it keeps the engine's local file view (what
 * the engine last saw of each path) up to date. The scans hold it (synchronized) while they check a path, so no
 * other activity is handled meanwhile. Its other members come with the files that call them (FileActivityMonitor,
 * FileActivityService).
 */
public class FileActivityHandler {

	private static final Logger log = LoggerFactory.getLogger(FileActivityHandler.class, "V3E::");

	private final ILocalStorageService localStorageService;
	private final FileUtilityService fileUtilityService;

	public FileActivityHandler(ILocalStorageService localStorageService, FileUtilityService fileUtilityService) {
		this.localStorageService = localStorageService;
		this.fileUtilityService = fileUtilityService;
	}

	/**
	 * A change at a path: the local file view gets the path's state on disk now (a changed file loses its session
	 * tags, so each session takes it again), or, when the path is gone, its last entry marked deleted.
	 */
	public synchronized void handleFileEvent(FileEvent event) {
		String path = event.getFilepath();
		File file = new File(path);
		LocalStorageResult<LocalFile> previous = localStorageService.localFileViewGet(path);
		Set<com.renrilin.keys.PlanUid> excludedFor = previous.isPresent() ? previous.get().getExcludedForPlanUids()
				: Collections.emptySet();
		LocalFile now;
		if (fileUtilityService.fileActuallyExists(file)) {
			FileType type = file.isDirectory() ? FileType.DIR : FileType.FILE;
			now = new LocalFile(type, file.lastModified(), file.isDirectory() ? 0L : file.length(), false, false,
					excludedFor, null);
		} else if (previous.isPresent()) {
			LocalFile last = previous.get();
			now = new LocalFile(last.getFileType(), last.getLastModified(), last.getLength(), last.isUntrackedParentPath(),
					true, excludedFor, last.getMetadataChecksum());
		} else {
			log.debug("Ignoring activity of an unknown path that is gone. path={}", path);
			return;
		}
		if (!localStorageService.localFileViewPut(path, now)) {
			log.warn("Unable to record file activity. path={}", path);
		}
	}

	/**
	 * A path whose name on disk is now spelled in another case: its entry under the old spelling goes (the next
	 * scan records the new one).
	 */
	public synchronized void cleanupFileCaseChange(String path, LocalStorageResult<LocalFile> localFileResult) {
		if (!localFileResult.isPresent()) {
			return;
		}
		String onDisk = fileUtilityService.getPathOnDisk(new File(path));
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
