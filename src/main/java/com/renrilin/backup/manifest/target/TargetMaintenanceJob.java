/*
 * Runs archive maintenance for a target manifest. When an earlier run stopped partway, it first
 * restores that run's counters from the archive properties, then hands off to the inherited
 * execute.
 */
package com.renrilin.backup.manifest.target;

import com.renrilin.backup.manifest.BackupArchiveProperties;
import com.renrilin.backup.manifest.ManifestManager;
import com.renrilin.backup.manifest.maintenance.ClientArchiveV1MaintenanceJob;
import com.renrilin.exception.DebugException;
import com.renrilin.io.Control;

import java.util.Date;

public class TargetMaintenanceJob extends ClientArchiveV1MaintenanceJob
{
	public TargetMaintenanceJob(final TargetMaintenanceResource resource, final Control control)
	{
		super(resource, control, false);
	}

	public boolean runJob()
	{
		log.info(msg("ENTER RUN JOB"));

		boolean completed = false;

		final ManifestManager mgr = manifestManager;
		try
		{
			final BackupArchiveProperties props = mgr.getProperties();

			// resume a previously interrupted run
			this.startEntryNum = props.getStartEntryNum();
			// A start entry above zero means an earlier run got that far, so its counts are
			// reloaded and the totals continue instead of restarting from zero.
			if(this.startEntryNum > 0)
			{
				this.numNotSelected = props.getNumNotSelected();
				this.numDeleted = props.getNumDeleted();
				this.numWithVersionsRemoved = props.getNumWithVersionsRemoved();
				this.jobState.setNumBadFiles(props.getNumBadFiles());
				this.jobState.setNumBlocksFailedVerify(props.getNumBlocksFailedVerify());

				log.info(msg("RESUMING - startEntryNum=" + this.startEntryNum + ", numNotSelected=" + this.numNotSelected + ", numDeleted=" + this.numDeleted + ", numWithVersionsRemoved=" + this.numWithVersionsRemoved
						+ ", numBadFiles=" + this.jobState.getNumBadFiles() + ", numBlocksFailedVerify=" + this.jobState.getNumBlocksFailedVerify()));
			}

			completed = execute(new Date());
		}
		catch(final Throwable e)
		{
			// Any Throwable, errors included, is logged here and completed stays false, so a
			// failing run reports as not completed instead of propagating.
			final DebugException d = new DebugException("Problem running Maint Job " + e, e);
			log.warn(d.getMessage(), d);
		}

		log.info(msg("EXIT RUN JOB - completed=" + completed));

		return completed;
	}

}
