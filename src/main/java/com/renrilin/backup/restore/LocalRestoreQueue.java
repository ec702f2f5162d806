/*
 * Runs a restore queue against a local archive. Each file version is restored through a
 * RestoreHandler2 built on one shared environment, and a control callback aborts the work between
 * blocks once the queue stops. The inherited queue calls the overridden hooks: restoreStarted
 * creates the stats, the per-file notify methods and trackRestoreData update those stats and the
 * IO counter, and restoreStopped records the outcome on the job and sends the stop event.
 * localRestoreStats is assigned only in restoreStarted, and only when the job is non-null, so
 * every other hook depends on that call having happened first.
 */
package com.renrilin.backup.restore;

import com.renrilin.backup.BackupServerV1;
import com.renrilin.backup.IBackupEntity;
import com.renrilin.backup.event.restore.FileRestoreDoneEvent;
import com.renrilin.backup.event.restore.FileRestoreFailedEvent;
import com.renrilin.backup.event.restore.RestoreStartedEvent;
import com.renrilin.backup.event.restore.RestoreStoppedEvent;
import com.renrilin.backup.exception.QueueNotRunning;
import com.renrilin.backup.manifest.FileVersion;
import com.renrilin.backup.manifest.IBackupFile;
import com.renrilin.backup.manifest.ManifestManager;
import com.renrilin.backup.manifest.SecureFileVersion;
import com.renrilin.backup.save.BackupData;
import com.renrilin.backup.util.RestoreEnv2;
import com.renrilin.backup.util.RestoreHandler2;
import com.renrilin.io.Control;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.Counter;

/**
 * Here we "simulate" a restore job, without talking to a server, since we are restoring from another backup from the same client.
 * The restore job data holds cipher key info obtained from the source client.
 */
public class LocalRestoreQueue extends RestoreQueue {
	
	private static final Logger log = LoggerFactory.getLogger(LocalRestoreQueue.class);
	/**
	 * Minimum gap between IO rate samples in gatherIoRate, 10 000 ms; the counter is built with
	 * half of it.
	 */
	private static final long RATE_INTERVAL = 10*1000L;
	
	private RestoreStats localRestoreStats;  
	
	/**
	 * Fed with restored source byte counts and their timestamps; built from half of RATE_INTERVAL
	 * (5000 ms) and 30.
	 */
	private final Counter ioCounter = new Counter(RATE_INTERVAL/2, 30);
	/**
	 * Starts at construction time, so the first gatherIoRate call always takes a sample.
	 */
	private long nextIoCheck = System.currentTimeMillis();
	/**
	 * Counts rate samples so the debug line is logged only on every sixth one, which is at most
	 * once a minute with a 10 s interval.
	 */
	private int ioCheckCount;		
	
	/** The archive's manifest (the queue's own, opened once) and backup config, shared by every file's restore. */
	private final RestoreEnv2 localEnv;

	/** Stops a file's restore between blocks once the queue stops. */
	private final Control control = () -> {
		if (!isQueueRunning()) {
			throw new QueueNotRunning("NOT RUNNING");
		}
	};

	public LocalRestoreQueue(BackupServerV1 backupSource, ManifestManager manifestManager, RestoreJob job) {
	    super(backupSource, manifestManager, job);
	    localEnv = new RestoreEnv2(env.getManifest(), backupSource.getBackupManager().getConfig());
	}

	/**
	 * Null until restoreStarted has run with a non-null job.
	 */
	public RestoreStats getLocalRestoreStats() {
        return localRestoreStats;
    }

    /**
	 * The restore handler triggers the execution of the restore.
	 */
	@Override
	protected RestoreResult processRestoreTodo(IBackupEntity backupEntity, SecureFileVersion fileVersion) throws QueueNotRunning, Exception {
		// A new handler is built for each file, but all of them share localEnv and the stop check
		// in control.
		RestoreResult result = new RestoreHandler2(localEnv, control, restoreJob, fileVersion).executeLocalRestore();
		return result;
	}

	@Override
	protected void kill(String msg, Throwable e) {
		super.kill(msg, e);
        // Runs after the base kill, so the backup source is told to stop the local restore once
        // the queue itself has been shut down.
        backupSource.stopLocalRestore(false, 0);	        
	}

	@Override
	protected boolean isOk() {
		// Always true, whatever the queue's state.
		return true;
	}

    @Override
    protected boolean shouldSkipFile(IBackupFile backupFile) {
        return false; // don't skip any files
    }

    @Override
	protected void restoreStarted(RestoreJob job) throws Exception {
		// With a null job nothing is initialised and no start event is sent, so localRestoreStats
		// keeps its previous value, which is null on a first start.
		if(job!=null) {
			localRestoreStats = new RestoreStats(backupSource.getSourceId(), backupSource.getTargetId(), backupSource.isBackupClient());
			localRestoreStats.init(job);
			// Clears the counter so the rates reflect only this run.
			ioCounter.reset();
			job.getInstrumentationStats().setStartTime();
			
			log.info("-->> Local Restore STARTED! " + localRestoreStats.toProgressString() + ", " + job);			
			backupSource.sendEvent(new RestoreStartedEvent(backupSource, job));
		} else {
			log.info("Local Restore started but already cancelled, instructions are null! " + this);
		}		
	}

	@Override
	protected void restoreStopped(final boolean completed, final boolean error) throws Exception {
		RestoreStats rs = getLocalRestoreStats();
		// Reads problem and checksum counts from the stats, which exist only if restoreStarted ran
		// with a job.
		restoreJob.setCompleted(completed, rs.getProblemCount(), rs.getFailedChecksumCount());
		if (error) {
			log.info("Local restore stopped due to error, delaying resume time by 1 hour");
			restoreJob.setErrorDelay();
		}
		localRestoreStats.stopped(restoreJob);
		restoreJob.getInstrumentationStats().setStopTime();
		log.info("-->> Local Restore " + (restoreJob.isCompleted() ? "COMPLETED" : "STOPPED") + "! " + localRestoreStats.toProgressString() + ", " + restoreJob);
		// Samples only if 10 s have passed since the last sample, so the final rates may lag by up
		// to that long.
		gatherIoRate();  
		backupSource.sendEvent(new RestoreStoppedEvent(backupSource, localRestoreStats, restoreJob));
	}

	@Override
	protected void notifyFileRestoreStarted(SecureFileVersion secureFileVersion) throws Exception {
		// The length is read from the encrypted version before it is decrypted into a FileVersion
		// with the job's ciphers.
		long numSourceBytes = secureFileVersion.getVersion().getSourceLength();	
		FileVersion fileVersion = secureFileVersion.toFileVersion(restoreJob.getBackupCiphers());
		localRestoreStats.setCurrentFile(fileVersion, numSourceBytes);
	}	
	
	/**
	 * Records the restored data in the stats and the IO rate counter.
	 */
	@Override
	public void trackRestoreData(BackupData backupData) {
		localRestoreStats.restoreBackupData( backupData );
		long numSourceBytes = backupData.getSourceLength();		
		// Each chunk is stamped with the current time so the counter can turn byte totals into
		// rates.
		ioCounter.add(numSourceBytes, System.currentTimeMillis());
		gatherIoRate();
	}
		
	@Override
	protected void notifyFileRestoreDone(SecureFileVersion secureFileVersion) throws Exception {
		localRestoreStats.fileRestoreDone(secureFileVersion);
		// After each file, the job is given the last file id and the running totals from the
		// stats.
		restoreJob.setLastRestoreFileId(secureFileVersion.getFileId());
		restoreJob.setNumBytesRestored(localRestoreStats.getNumBytesRestored());
		restoreJob.setNumFilesRestored(localRestoreStats.getNumFilesRestored());
		FileVersion fileVersion = secureFileVersion.toFileVersion(restoreJob.getBackupCiphers());
		// Directories still update the stats and job but get no done event.
		if(!fileVersion.isDirectory()) {
			backupSource.sendEvent(new FileRestoreDoneEvent(backupSource, fileVersion));
		}
		gatherIoRate();
	}

	@Override
	protected void notifyFileRestoreFailed(SecureFileVersion secureFileVersion, RestoreResult result) throws Exception {
		FileVersion fileVersion = secureFileVersion.toFileVersion(restoreJob.getBackupCiphers());
		// A null result becomes an UNKNOWN result for the file's source path, so addProblemResult
		// always receives a value.
		if(result==null) {
			//If null result, we do not have enough information to analyze the error - lazy create here.
    		result = new RestoreResult(RestoreResult.ResultCode.UNKNOWN, fileVersion.getBackupFile().getSourcePath());
		}
		// The failure event is sent only when the stats report true for this problem.
		if (localRestoreStats.addProblemResult(result, false)) {
		    backupSource.sendEvent(new FileRestoreFailedEvent(backupSource, fileVersion));            
        }
		gatherIoRate();
	}
	private void gatherIoRate() {		
		long now = System.currentTimeMillis();
		// Throttles sampling: a call at t=0 samples and sets the next check to 10 000, and any
		// call before then does nothing.
		if(now>=nextIoCheck) {
			nextIoCheck = now+RATE_INTERVAL;
			double ioRate = ioCounter.getRate();
			double ioAvgRate = ioCounter.getAverageRate();
			// Send and receive rates both get the same average; the current rate is used only in
			// the debug log.
			localRestoreStats.setSendRateInBytesPerSec(ioAvgRate);
			localRestoreStats.setReceiveRateInBytesPerSec(ioAvgRate);
			ioCheckCount++;
			if(ioCheckCount>=6) {
				if(log.isDebugEnabled()) log.debug("LOCAL RESTORE IO:: " + backupSource.getIdPair() + " io(cur:avg)=" + ioRate + ":" + ioAvgRate);
				ioCheckCount=0;
			}
		}
	}	

	@Override
	public String toString() {
		StringBuffer buffer = new StringBuffer();
		buffer.append( "LocalRestoreQueue@").append( hashCode()).append( "[ " );
		buffer.append( super.toString() );
		buffer.append("]");
		return buffer.toString();
	}
	
	
}
