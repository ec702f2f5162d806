/*
 * Creates a maintenance job loader for a manager, passing true to the base loader.
 */
package com.renrilin.backup.manifest.target;

class UserMaintJobLoader extends BackupServerMaintJobLoader
{
	public UserMaintJobLoader(final ArchiveMaintenanceManager maintenanceManager)
	{
		super(maintenanceManager, true);
	}
}
