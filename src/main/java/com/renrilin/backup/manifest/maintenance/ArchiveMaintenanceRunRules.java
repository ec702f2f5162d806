package com.renrilin.backup.manifest.maintenance;

import com.renrilin.backup.BackupServerV1;
import com.renrilin.backup.DataKeyInfo;
import com.renrilin.backup.IBackupEntity;
import com.renrilin.backup.IBackupServer;
import com.renrilin.backup.manifest.BackupArchiveProperties.ReduceState;
import com.renrilin.backup.manifest.target.ITargetArchiveProperties;
import com.renrilin.backup.manifest.target.TargetMaintenanceJob;
import com.renrilin.backup.manifest.target.TargetMaintenanceResource;
import com.renrilin.backup.retention.RetentionPolicy;
import com.renrilin.io.Control;
import com.renrilin.io.path.SecurePathSet;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.MathUtils;

import java.io.IOException;
import java.util.Collection;
import java.util.Date;

/**
 * Decides whether archive maintenance should run and, if so, builds the configured maintenance job.
 */
public class ArchiveMaintenanceRunRules {

    private static final Logger log = LoggerFactory.getLogger(ArchiveMaintenanceRunRules.class);

    /**
     * Delays between asking for maintenance (ensure at least 1 hour).
     */
    private static final long SHOULD_RUN_DELAY = 3600000L;

    /**
     * Returns null for a skip that should be retried later, throws
     * ArchiveMaintenanceSkippedException when nothing is due, and otherwise returns a new job. A
     * request does not bypass the hourly throttle or the checks that follow it.
     */
    public static TargetMaintenanceJob shouldRun(IBackupServer source, boolean requested, Control control,
	DataKeyInfo dataKeyInfo) throws ArchiveMaintenanceSkippedException, IOException {

	// Ask for maintenance at most once an hour.
	if (System.currentTimeMillis() - source.getLastShouldRunMaintenanceTimestamp() < SHOULD_RUN_DELAY) {
	    log.trace("shouldRun(): Recently asked...skipping - lastshouldRunTimestamp="
		+ date(source.getLastShouldRunMaintenanceTimestamp()) + ", " + source);
	    return null;
	}

	if (!source.isUsingForBackup()) {
	    log.info("shouldRun(): Not using for backup...skipping - " + source);
	    return null;
	}

	// Skip while in use.
	if (source.isInUse()) {
	    log.info("shouldRun(): IN USE...skipping - " + source);
	    return null;
	}

	// If the archive is not available, skip and delay the next check.
	if (!source.isArchiveAvailableAndExists()) {
	    log.info("shouldRun(): Manifest is not available...skipping with delay - " + source);
	    source.setLastShouldRunMaintenanceTimestamp(System.currentTimeMillis()); // delay so we don't check often
	    return null;
	}

	// Wait for an ongoing move of the archive to finish.
	if (source.getBackupManager().isBeingMoved(source)) {
	    log.info("shouldRun(): Manifest is being moved...skipping with delay - " + source);
	    source.setLastShouldRunMaintenanceTimestamp(System.currentTimeMillis()); // delay so we don't check often
	    return null;
	}

	TargetMaintenanceJob job = null;
	ITargetArchiveProperties props = source.getServerProperties();

	if (requested) {
	    log.info("shouldRun(): YES, requested was TRUE " + source);
	}

	// Check for an interval amount of time passing, if it has then start a maintenance cycle.
	long maintInterval = source.getBackupManager().getConfig().maintenanceInterval.getValue();
	long lastMaintenanceTimestamp = props.getLastMaintenanceTimestamp();
	boolean intervalReached = hasMaintIntervalBeenReached("MAINT", maintInterval, lastMaintenanceTimestamp,
	    source);

	boolean reduceEnabled = source.getBackupManager().getConfig().reduceEnabled.getValue();
	boolean isClient = source.isBackupClient();
	boolean shouldReduce = false;
	ReduceState reduceState = props.getReduceState();

	// A client never starts a reduction. It only resumes one in step 3 or 4, and the interval
	// alone does not start one.
	if (isClient) {
	    // Clients only continue a reduction that is already in step 3 or 4.
	    if (reduceState == ReduceState.STEP_3_COMPACT_FILES || reduceState == ReduceState.STEP_4_COMPACT_BLOCKS) {
		log.info("shouldRun(): CLIENT, continuing REDUCE. reduceState=" + reduceState + ", " + source);
		shouldReduce = true;
	    }
	} else {
	    // We're the server, start or continue reduction.
	    if (reduceState != ReduceState.OFF) {
		log.info("shouldRun(): SERVER, continuing REDUCE. reduceState=" + reduceState + ", " + source);
		shouldReduce = true;
	    } else if (intervalReached || requested) {
		// The maintInterval has been reached or maintenance was requested. Queue it up.
		if (reduceEnabled) {
		    log.info("shouldRun(): SERVER, Maint interval reached. Setting reduce state to QUEUED. " + source);
		    // Storing QUEUED means later calls take the continuing branch above even when the
		    // interval has not been reached.
		    props.setReduceState(ReduceState.QUEUED).store();
		    reduceState = props.getReduceState();
		    shouldReduce = true;
		} else {
		    log.info("shouldRun(): Reduction is disabled! " + source);
		}
	    }
	}

	if (!requested && !intervalReached && !shouldReduce) {
	    log.debug("shouldRun(): Nothing todo...skipping with delay - " + source);
	    // Nothing to do; delay the next check.
	    source.setLastShouldRunMaintenanceTimestamp(System.currentTimeMillis());
	    // Tells the caller when maintenance last ran.
	    throw new ArchiveMaintenanceSkippedException(lastMaintenanceTimestamp);
	}

	log.info("shouldRun(): Creating AMJ, requested=" + requested + ", intervalReached=" + intervalReached
	    + ", shouldReduce=" + shouldReduce + ", reduceState=" + reduceState + ", " + source);

	// Assumes every source reaching this point is a BackupServerV1.
	TargetMaintenanceResource resource = new TargetMaintenanceResource((BackupServerV1) source);
	job = new TargetMaintenanceJob(resource, control);
	if (dataKeyInfo != null) {
	    job.setDataKeyInfo(dataKeyInfo);
	}

	/*
	 * Configure the maintenance: reduction, verify blocks, checksums, compaction.
	 */
	if (shouldReduce) {
	    RetentionPolicy policy = source.getRemoteRetentionPolicy();
	    // The remote policy wins, and the manager's policy is only a fallback.
	    if (policy == null) {
		policy = source.getBackupManager().getRetentionPolicy(source);
	    }
	    Collection<SecurePathSet> pathSets = source.getSecurePathSets();
	    if (reduceEnabled) {
		job.enableReduce(policy, pathSets);
	    } else {
		// Reduction is disabled; turn the stored reduce state off.
		props.setReduceState(ReduceState.OFF).store();
		log.info("shouldRun(): Reduction is disabled! Setting to OFF. " + source);
	    }
	}

	// Verify blocks when requested, when maintenance is required, or when the verify interval has passed.
	boolean required = props.isMaintenanceRequired();
	boolean verifyBlocks = source.getBackupManager().getConfig().verifyBlocksEnabled.getValue();
	if (verifyBlocks) {
	    // Only check verifyBlocks time stamp if it hasn't already been determined that we should be checking them
	    if (!requested && !required) {
		long verifyBlocksInterval = source.getBackupManager().getConfig().verifyBlocksInterval.getValue();
		long lastVerifyBlocksTimestamp = props.getLastVerifyBlocksTimestamp();

		// No verify blocks timestamp stored yet; start from the last maintenance timestamp.
		if (lastVerifyBlocksTimestamp == -1) {
		    log.info("shouldRun(): Last verify blocks tz not set.  Setting to last maint tz="
			+ new Date(lastMaintenanceTimestamp) + ", " + source);
		    props.setLastVerifyBlocksTimestamp(lastMaintenanceTimestamp).store();
		    lastVerifyBlocksTimestamp = props.getLastVerifyBlocksTimestamp();
		}
		verifyBlocks = hasVerifyBlocksIntervalBeenReached(verifyBlocksInterval, lastVerifyBlocksTimestamp);
		if (!verifyBlocks) {
		    log.info("shouldRun(): Block verification time has not been reached, disabled!"
			+ " lastVerifyBlocksTimestamp=" + new Date(lastVerifyBlocksTimestamp)
			+ ", verifyBlocksInterval=" + verifyBlocksInterval + ", " + source);
		}
	    } else {
		log.info("shouldRun(): Verify blocks! " + source);
	    }
	} else {
	    log.info("shouldRun(): Block verification is disabled! " + source);
	}
	log.info("shouldRun(): verifyBlocks=" + verifyBlocks + ", " + source);
	job.setVerifyBlocks(verifyBlocks);
	if (verifyBlocks) {
	    boolean verifyRestore = source.getBackupManager().getConfig().verifyRestoreEnabled.getValue();
	    if (!verifyRestore) {
		// Either the config or the stored archive property turns restore verification on.
		verifyRestore = props.isVerifyRestore();
	    }
	    log.info("shouldRun(): verifyRestore=" + verifyRestore + ", " + source);
	    job.setVerifyRestore(verifyRestore);
	}

	boolean checksumBlocks = source.getBackupManager().getConfig().checksumBlocksEnabled.getValue();
	log.info("shouldRun(): checksumBlocks=" + checksumBlocks + ", " + source);
	job.setChecksumBlocks(checksumBlocks);

	// Force compaction when verifying blocks or when requested; otherwise use the configured scrap percent.
	double scrapPercentAllowed;
	if (verifyBlocks || requested) {
	    // -1.0 is the value that forces compaction.
	    scrapPercentAllowed = -1.0;
	    log.info("shouldRun(): Scrap% is -1 (FORCE_COMPACT); " + source);
	} else {
	    int scrapPercentAsInt = source.getBackupManager().getConfig().scrapPercentAllowed.getValue();
	    // The config holds a whole percent, scaled to a ratio, e.g. 25 becomes 0.25.
	    scrapPercentAllowed = MathUtils.getRatio(scrapPercentAsInt, 100.0);
	    log.info("shouldRun(): Scrap% is " + scrapPercentAllowed + "; " + source);
	}
	job.setScrapPercentAllowed(scrapPercentAllowed);

	return job;
    }

    /**
     * Determines if the interval for maintenance has been reached. If it has, it returns true, false otherwise.
     */
    private static boolean hasMaintIntervalBeenReached(String type, long interval, long lastTime,
	IBackupEntity backupEntity) {
	// Enforce a minimum interval of 1 day between maintenance runs.
	if (interval < 86400000L) {
	    interval = 86400000L;
	}
	long now = System.currentTimeMillis();
	// The comparison is strict, so exactly one interval later is not yet reached. A zero or very
	// old lastTime always counts as reached.
	if (now - lastTime > interval) {
	    log.info("shouldRun(): YES, " + type + " beyond interval - now=" + date(now) + ", lastTime=" + date(lastTime)
		+ ", interval=" + interval + ", " + backupEntity);
	    return true;
	}
	return false;
    }

    /**
     * Determines if the interval for verify blocks has been reached. If it has, it returns true, false otherwise.
     */
    private static boolean hasVerifyBlocksIntervalBeenReached(long interval, long lastTime) {
	// Same 24-hour floor and strict comparison as the maintenance interval.
	if (interval < 86400000L) {
	    interval = 86400000L;
	}
	long now = System.currentTimeMillis();
	return now - lastTime > interval;
    }

    private static String date(long ts) {
	return new Date(ts).toString();
    }

    public static class ArchiveMaintenanceRejectedException extends Exception {

	private static final long serialVersionUID = 5086101332561955744L;

    }

    public static class ArchiveMaintenanceSkippedException extends Exception {

	private static final long serialVersionUID = 5145256691433424688L;

	private final long lastMaintenanceTimestamp;

	public ArchiveMaintenanceSkippedException(long lastMaintenanceTimestamp) {
	    this.lastMaintenanceTimestamp = lastMaintenanceTimestamp;
	}

	public long getLastMaintenanceTimestamp() {
	    return lastMaintenanceTimestamp;
	}
    }
}
