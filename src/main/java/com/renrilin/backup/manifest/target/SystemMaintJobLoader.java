/*
 * Builds the loader for the system maintenance queue by passing the maintenance manager to the
 * backup-server loader with its flag set to false.
 */
package com.renrilin.backup.manifest.target;

/**
 * The system queue's loader: the archives used for backup that no user asked maintenance for.
 */
class SystemMaintJobLoader extends BackupServerMaintJobLoader {

	SystemMaintJobLoader(final ArchiveMaintenanceManager maintenanceManager) {
		super(maintenanceManager, false);
	}
}
