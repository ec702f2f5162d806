package com.renrilin.backup.manifest.target;

import com.renrilin.backup.BackupManager;
import com.renrilin.backup.DataKeyInfo;
import com.renrilin.backup.manifest.maintenance.IArchiveMaintenanceQueue;
import com.renrilin.backup.manifest.maintenance.IMaintQueueResource;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.throttle.IThrottlerInstance;

import java.util.function.Supplier;

/**
 * The core of the maintenance manager. Holds 2 maintenance queues (1 for system jobs, 1 for user
 * requested or required jobs).
 * 
 * USAGE:
 * <ul>
 * <li>init(backupManager)
 * <li>start()
 * <li>stop()
 * <li>addUserRequestedMaintJob(sourceGuid, targetGuid, required)
 * <li>addMaintJob(sourceGuid, targetGuid, requested, priority, required, dataKeyInfo)
 * </ul>
 */
public class ArchiveMaintenanceManager {
	static final Logger log = LoggerFactory.getLogger(ArchiveMaintenanceManager.class);

	/**
	 * Not volatile because only set during initialization.
	 */
	private BackupManager backupManager;

	/**
	 * Not volatile because only set during initialization.
	 */
	private IArchiveMaintenanceQueue systemQueue;

	/**
	 * Not volatile because only set during initialization.
	 */
	private IArchiveMaintenanceQueue userQueue;

	/**
	 * Creates the system and user maintenance queues for the given BackupManager.
	 * 
	 * @param backupManager
	 */
	public final void init(BackupManager backupManager) {
		// Both queues share one resource and throttler supplier. The fields are assigned only
		// after both queues are built.
		IMaintQueueResource resource = new MaintQueueResource(backupManager);
		Supplier<IThrottlerInstance> throttlerInstanceSupplier =
				backupManager.getThrottlerInstanceSupplier();

		IArchiveMaintenanceQueue systemQueue =
				new ArchiveMaintenanceQueue("", this, false, resource, throttlerInstanceSupplier,
					new SystemMaintJobLoader(this));

		IArchiveMaintenanceQueue userQueue =
				new ArchiveMaintenanceQueue("", this, true, resource, throttlerInstanceSupplier,
					new UserMaintJobLoader(this));

		this.backupManager = backupManager;
		this.systemQueue = systemQueue;
		this.userQueue = userQueue;
	}

	public BackupManager getBackupManager() {
		return this.backupManager;
	}

	/**
	 * init() must run first, since the queues are null until then.
	 */
	public void start() {
		this.systemQueue.start(false);
		this.userQueue.start(false);
	}

	public void stop() {
		this.systemQueue.stop();
		this.userQueue.stop();
	}

	public void addUserRequestedMaintJob(long sourceGuid, long targetGuid, boolean required) {
		// User requests always go in as requested and priority, with no DataKeyInfo.
		this.addMaintJob(sourceGuid, targetGuid, true, true, required, null);
	}

	/**
	 * Adds a maintenance job. Requested or required jobs go to the user queue, unless the system
	 * queue is already running that job; all others go to the system queue.
	 * 
	 * @param sourceGuid
	 * @param targetGuid
	 * @param requested
	 * @param priority
	 * @param required
	 * @param dataKeyInfo
	 */
	public void addMaintJob(long sourceGuid, long targetGuid, boolean requested,
			boolean priority, boolean required, DataKeyInfo dataKeyInfo) {
		// A user job already exists, so exit.
		if (this.userQueue.containsJob(sourceGuid, targetGuid)) {
			return;
		}

		if (requested || required) {
			// Drop any pending system job for the same archive.
			this.systemQueue.removePendingJob(sourceGuid, targetGuid);

			// Only queue a user job if the system queue is not already running this job.
			if (!this.systemQueue.isRunningJob(sourceGuid, targetGuid)) {
				// If the system queue is already running this archive, that run is left to finish
				// and no user copy is queued beside it.
				this.userQueue.addJob(sourceGuid, targetGuid, priority,
					required, dataKeyInfo);
			}

		} else {
			// System jobs are always queued as not required.
			this.systemQueue.addJob(sourceGuid, targetGuid, priority, false,
				dataKeyInfo);
		}
	}

	public void interruptMaintJob(long sourceGuid, long targetGuid) {
		// The job may sit in either queue, so both queues are told.
		this.systemQueue.interruptJob(sourceGuid, targetGuid);
		this.userQueue.interruptJob(sourceGuid, targetGuid);
	}

	public void log() {
		ArchiveMaintenanceManager.log.info("ArchiveMaintenanceManager.systemQueue: ---- ");

		this.systemQueue.log();

		ArchiveMaintenanceManager.log.info("ArchiveMaintenanceManager.userQueue: ---- ");

		this.userQueue.log();
	}
}
