/*
 * Builds the list of due maintenance jobs for one queue by scanning every backup server the
 * manager's backup manager knows. Only archives in use for backup count, and each goes to the
 * queue whose user-requested flag matches its stored properties. The jobs carry only the two ids;
 * ArchiveMaintenanceQueue's load worker passes them on to the manager.
 */
package com.renrilin.backup.manifest.target;

import com.renrilin.backup.IBackupServer;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Finds the archives this computer holds whose maintenance belongs to one queue: those used for backup whose
 * properties say a user asked for maintenance (the user queue), or not (the system queue).
 */
class BackupServerMaintJobLoader implements ArchiveMaintenanceQueue.MaintJobLoader {

	private static final Logger log = LoggerFactory.getLogger(BackupServerMaintJobLoader.class);

	private final ArchiveMaintenanceManager maintenanceManager;
	/**
	 * True for the user queue's loader, false for the system queue's.
	 */
	private final boolean userRequested;

	BackupServerMaintJobLoader(final ArchiveMaintenanceManager maintenanceManager, final boolean userRequested) {
		this.maintenanceManager = maintenanceManager;
		this.userRequested = userRequested;
	}

	@Override
	public List<MaintQueueJob> getMaintJobs() {
		final List<MaintQueueJob> jobs = new ArrayList<MaintQueueJob>();
		for (IBackupServer source : maintenanceManager.getBackupManager().getBackupServers()) {
			if (source.isUsingForBackup()) {
				try {
					// An exact match, so each archive belongs to only one of the two loaders.
					if (source.getServerProperties().isUserRequested() == userRequested) {
						jobs.add(new MaintQueueJob(source.getSourceId(), source.getTargetId()));
					}
				} catch (IOException e) {
					log.info("Archive properties not available for {}", source);
				}
			}
		}
		return jobs;
	}
}
