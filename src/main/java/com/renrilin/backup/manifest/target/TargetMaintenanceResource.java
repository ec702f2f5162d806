/*
 * Gives maintenance jobs the backup entity's manifest manager, which is captured once at
 * construction and returned with its target-specific type.
 */
package com.renrilin.backup.manifest.target;

import com.renrilin.backup.BackupServerV1;
import com.renrilin.backup.manifest.maintenance.ArchiveMaintenanceResourceV1;

public class TargetMaintenanceResource extends ArchiveMaintenanceResourceV1
{
	private final TargetManifestManager manifestManager;

	public TargetMaintenanceResource(final BackupServerV1 backupEntity)
	{
		super(backupEntity);
		this.manifestManager = backupEntity.getManifestMgr();
	}

	@Override
	public TargetManifestManager getManifestManager()
	{
		return this.manifestManager;
	}

}
