/*
 * Runs one daemon worker that drains the to-do set in passes, then waits on the set's monitor
 * until woken or interrupted. The service's own lock orders start, stop and every pass, so the set
 * is never closed in the middle of a pass. The set's own lock guards both the worker's wait and
 * the close. Start and stop each test whether a worker exists, so a repeated call of either does
 * nothing.
 */
package com.ixlatra.service.detect;

import com.google.inject.Inject;
import com.ixlatra.service.CpsFolders;
import com.renrilin.backup.save.FileTodoIndex;
import com.renrilin.detect.DetectionFileFactory;
import com.renrilin.detect.DetectionFileTodoSet;
import com.renrilin.detect.DetectionMonitoringExclusions;
import com.renrilin.detect.FileEventType;
import com.renrilin.detect.IDetectionFileFactory;
import com.renrilin.hash.ThrottledMD5FileHasher;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.security.plan.SecurityPlanConstants;
import com.renrilin.service.settings.ISettingsManager;
import com.renrilin.throttle.LoggingNoOpThrottlerInstance;

import java.io.File;

/**
 * The security tools' detection monitoring. While started it holds the stored to-do set of the files to look at
 * (DetectionFileTodoSet, {@code detection/detection.todo} in the data folder) and a worker that turns each of them into
 * its detection record (DetectionFileFactory: type, size, modification time, MIME type, MD5) unless the
 * organization's monitoring exclusions name it; the worker waits on the to-do set, which wakes it when a file is
 * added. The SecurityManager starts and stops it.
 */
public class DetectionService {

	private static final Logger log = LoggerFactory.getLogger(DetectionService.class);

	private final ISettingsManager settingsManager;
	/**
	 * Built once and used by every pass.
	 */
	private final IDetectionFileFactory fileFactory = new DetectionFileFactory(new ThrottledMD5FileHasher(new LoggingNoOpThrottlerInstance()));

	/**
	 * Null while stopped; processDetectionEvents checks it and then does nothing.
	 */
	private DetectionFileTodoSet todoSet;
	/**
	 * Read once at start; a change to the exclusion setting takes effect at the next start.
	 */
	private DetectionMonitoringExclusions exclusions;
	/**
	 * Non-null exactly while started; start and stop both test it.
	 */
	private Thread worker;

	@Inject
	public DetectionService(ISettingsManager settingsManager) {
		this.settingsManager = settingsManager;
	}

	/** Opens the to-do set with the exclusions the settings give now and starts the worker; once. */
	public synchronized void startService() {
		if (worker != null) {
			return;
		}
		File folder = new File(CpsFolders.getCommonData(), "detection");
		folder.mkdirs();
		exclusions = new DetectionMonitoringExclusions(settingsManager.getGeneralSetting(SecurityPlanConstants.ORG_SECURITYTOOLS_DETECTION_MONITORING_EXCLUSIONS));
		todoSet = new DetectionFileTodoSet(new File(folder, "detection.todo").getPath());
		// Copied to a local so the worker keeps its own set after stop sets the field to null.
		final DetectionFileTodoSet todos = todoSet;
		worker = new Thread(() -> work(todos), "DetectionWorker");
		// A daemon thread does not keep the JVM from exiting.
		worker.setDaemon(true);
		worker.start();
		log.info("Detection started, {}", exclusions);
	}

	/** Stops the worker and closes the to-do set; what it holds waits for the next start. */
	public synchronized void stopService() {
		if (worker == null) {
			return;
		}
		// Interrupted first, so a worker blocked in wait ends with InterruptedException, and one
		// that is between passes sees the flag at its next check.
		worker.interrupt();
		worker = null;
		// Closed under the set's monitor, the same one the worker waits on, so the close never
		// overlaps the worker's count check.
		synchronized (todoSet) {
			todoSet.close();
		}
		todoSet = null;
		log.info("Detection stopped");
	}

	public void tearDown() {
		stopService();
	}

	/**
	 * Makes the detection record of each file in the to-do set (not of the excluded ones) and takes it off the set;
	 * nothing while the service is stopped.
	 */
	public synchronized void processDetectionEvents() {
		// Also reached by the worker just after a stop; the worker then ends at its interrupt
		// check.
		if (todoSet == null) {
			log.info("Detection not started, no detection events processed");
			return;
		}
		// Bounded by the count at the start: with 3 to-dos, at most 3 are taken even if files
		// arrive meanwhile, and those wait for the next pass.
		for (int left = todoSet.getNumTodos(); left > 0; left--) {
			FileTodoIndex todo = todoSet.getNextFileTodo();
			if (todo == null) {
				// A null from the set ends the pass early.
				break;
			}
			String path = todo.getBackupFile().getSourcePath();
			if (!exclusions.isPathExcluded(path)) {
				// Deleted wins over new: a new file that is already deleted gives DELETE;
				// otherwise a new file gives CREATE and any other MODIFY.
				FileEventType type = todo.isStateDeleted() ? FileEventType.DELETE : todo.isNewFile() ? FileEventType.CREATE : FileEventType.MODIFY;
				log.info("Detection: {}", fileFactory.createFile(path, type));
			}
			// Removed whether or not it is excluded, so excluded files do not come back every
			// pass.
			todoSet.removeFileTodo(todo);
		}
	}

	private void work(DetectionFileTodoSet todos) {
		try {
			// One pass, then a wait only if the set is empty, so to-dos added during a pass get
			// another pass at once.
			while (!Thread.currentThread().isInterrupted()) {
				processDetectionEvents();
				synchronized (todos) {
					// Checked under the lock, so a stop that came during the pass ends the loop
					// instead of waiting.
					if (Thread.currentThread().isInterrupted()) {
						return;
					}
					if (todos.getNumTodos() == 0) {
						// A wake-up from the set ends the wait; an interrupt throws and ends the
						// worker through the catch below.
						todos.wait();
					}
				}
			}
		} catch (InterruptedException e) {
			// stopped
		}
	}
}
