/*
 * Applies version-reduction transactions received from the remote side to the local source
 * archive. The three kinds are started, point and completed. Each handler records the transaction
 * as remoteTransaction and updates the reduce state in the archive properties. Started moves the
 * state to QUEUED and begins the job run. A point restores progress counters when it resumes,
 * forces STEP_1_PRUNE_FILES and executes. Completed sets STEP_2_PRUNE_BLOCKS and the keep-block
 * state, then executes. The expected order is started, then points, then completed, but an
 * out-of-order state is only logged and then overwritten.
 */
package com.renrilin.backup.manifest.source;

import com.renrilin.backup.manifest.AgentManifest;
import com.renrilin.backup.manifest.BackupArchiveProperties;
import com.renrilin.backup.manifest.maintenance.ClearTxLogException;
import com.renrilin.backup.manifest.maintenance.ClientArchiveV1MaintenanceJob;
import com.renrilin.backup.manifest.transaction.VersionReductionCompleted;
import com.renrilin.backup.manifest.transaction.VersionReductionPoint;
import com.renrilin.backup.manifest.transaction.VersionReductionStarted;
import com.renrilin.io.Control;

import java.io.IOException;
import java.util.Date;

public class SourceMaintenanceJob extends ClientArchiveV1MaintenanceJob
{
	public SourceMaintenanceJob(SourceMaintenanceResource resource, Control control)
	{
		super(resource, control, true);
	}
	
	public void applyReductionStartedTx(AgentManifest manifest, VersionReductionStarted started) throws IOException
	{
		log.info(msgR("Applying VR STARTED - " + started));
		this.remoteTransaction = started;

		// The properties must be SourceArchiveProperties, otherwise this cast throws
		// ClassCastException.
		SourceArchiveProperties props = (SourceArchiveProperties) manifestManager.getProperties();
		
		BackupArchiveProperties.ReduceState reduceState = props.getReduceState();
		// A state other than OFF is only logged; the code below sets QUEUED anyway.
		if (reduceState != BackupArchiveProperties.ReduceState.OFF) {
			log.warn(msgR("VR STARTED: UNEXPECTED!!! - reduceState=" + reduceState));
		}

		byte keepBlockState = started.getKeepBlockState();
		boolean verifyBlocks = started.isVerifyBlocks(); 
		log.info(msgR("VR STARTED: Setting reduce state to QUEUED. keepBlockState=" + keepBlockState
			+ ", verifyBlocks=" + verifyBlocks));
		
		props.setVerifyBlocks(verifyBlocks);
		props.setReduceState(BackupArchiveProperties.ReduceState.QUEUED);
		// The verify flag and the QUEUED state are stored to disk before the job state and
		// reductionStarted run.
		props.store();
		
		jobState.startRun(props, true, verifyBlocks);
		jobState.setKeepBlockState(keepBlockState);
		reductionStarted(manifest, props);
	}

	public void applyReductionPointTx(VersionReductionPoint point) throws IOException, ClearTxLogException
	{
		log.info(msgR("Applying VR POINT - " + point));
		this.remoteTransaction = point;
		
		this.startEntryNum = point.getStartingEntryNumber();
		this.numToProcess = point.getNumberOfEntries();
		this.confirmLastFileId = point.getFileId();
		
		BackupArchiveProperties props = manifestManager.getProperties();

		jobState.setProps(props);
		
		// A start entry above 0 means the pass is resuming, so the counters are reloaded from the
		// properties. At 0 the fields keep their current values.
		if (startEntryNum > 0) {
			this.numNotSelected = props.getNumNotSelected();
			this.numDeleted = props.getNumDeleted();
			this.numWithVersionsRemoved = props.getNumWithVersionsRemoved();
			
			log.info(msg("CONTINUING - startEntryNum=" + startEntryNum
					+ ", numNotSelected=" + numNotSelected
					+ ", numDeleted=" + numDeleted
					+ ", numWithVersionsRemoved=" + numWithVersionsRemoved));
		}

		BackupArchiveProperties.ReduceState reduceState = props.getReduceState();
		if (reduceState != BackupArchiveProperties.ReduceState.STEP_1_PRUNE_FILES) {
			log.info(msgR("VR POINT: ReduceState is not STEP_1, setting to STEP_1 - reduceState=" + reduceState));
			props.setReduceState(BackupArchiveProperties.ReduceState.STEP_1_PRUNE_FILES).store();
		}
		
		byte keepBlockState = props.getKeepBlockState();
		// Only the parity is compared. Local 3 against a point value of 5 matches and nothing
		// changes; local 4 against 5 logs a warning and the job state takes the point's value.
		if (keepBlockState % 2 != point.getKeepBlockState() % 2) {
			log.warn(msgR("VR POINT: UNEXPECTED!!! keepBlockState parity DOES NOT MATCH!"
					+ " keepBlockState=" + keepBlockState
					+ ", point=" + point));
			jobState.setKeepBlockStateFromReductionTx(point.getKeepBlockState());
		}

		// The point's timestamp is in hours and is converted to a Date before execute runs.
		Date executeDate = getExecuteDateFromTimestampInHours(point.getExecuteTimestampInHours());
		execute(executeDate);
	}

	public void applyReductionCompletedTx(VersionReductionCompleted completed) throws IOException,
			ClearTxLogException
	{
		log.info(msgR("Applying VR COMPLETED - " + completed));
		this.remoteTransaction = completed;
		
		BackupArchiveProperties props = manifestManager.getProperties();
		props.setReduceState(BackupArchiveProperties.ReduceState.STEP_2_PRUNE_BLOCKS);
		// Unlike a point, this takes the completed transaction's keep-block state directly, with
		// no parity check, and stores it together with the state.
		props.setKeepBlockState(completed.getKeepBlockState());
		props.store();
		
		Date executeDate = getExecuteDateFromTimestampInHours(completed.getExecuteTimestampInHours());
		execute(executeDate);
	}

}
