/*
 * Runs as a background worker that, on each pass, decides which backup target and backup set
 * should be doing outbound backup, then starts or stops that backup and sleeps until the next
 * pass. Each doWork() pass calls select(). If the manager is not started, select() stops all
 * clients. Otherwise it starts manifest validation and any restore jobs, and a running restore
 * pre-empts backup for that pass. It then takes a TargetSet from the user request, the current
 * selection or the ranking rule over the configured backup sets, and starts or stops it. The
 * selected and requested fields carry state between passes, checks during a pass can lower
 * nextBackupWakeupInterval to shorten the wait, and wakeup() sets a flag under this object's
 * monitor so a pending wakeup skips the next wait.
 */
package com.renrilin.backup.selector;

import com.renrilin.auth.permission.Permissions;
import com.renrilin.backup.BackupClientV1;
import com.renrilin.backup.BackupManager;
import com.renrilin.backup.BackupStopCode;
import com.renrilin.backup.RunWindow;
import com.renrilin.backup.WakeupCode;
import com.renrilin.backup.config.BackupSetConfig;
import com.renrilin.backup.config.DestinationConfig;
import com.renrilin.backup.event.OutOfMemoryEvent;
import com.renrilin.backup.restore.RestoreJob;
import com.renrilin.backup.save.BackupClientStats;
import com.renrilin.backup.save.FileTodo;
import com.renrilin.backup.save.FileTodoStats;
import com.renrilin.lang.ThreadUtils;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.AWorker;
import com.renrilin.utils.Time;
import com.google.common.base.Preconditions;

import java.text.MessageFormat;
import java.text.ParseException;
import java.time.Duration;
import java.time.Instant;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

public class BackupSelector extends AWorker
{
    /**
     * Times are in milliseconds: MINUTE is 60,000, HALF_HOUR is 1,800,000 and HOUR is 3,600,000.
     */
    final static long MINUTE = 60 * 1000;
    final static long HALF_HOUR = 30 * MINUTE;
    final static long HOUR = 2 * HALF_HOUR;

    /**
     * Longest wait between passes (900,000 ms). calculateNextWakeupInterval also uses it as a
     * cutoff: a run time this far away or further needs no earlier wakeup.
     */
    static final long DEFAULT_DELAY = 15 * MINUTE;
    public static final long INITIAL_NEXT_BACKUP_WAKEUP_INTERVAL = 0L;

    private static final Logger log = LoggerFactory.getLogger(BackupSelector.class);

    /**
     * Ranks the freshly built backup sets and picks the most favorable TargetSet when neither the
     * requested nor the selected set is kept.
     */
    private final BackupSelectorRule<TargetSet> rule = new BackupSelectorRule<TargetSet>();

    private final BackupManager bm;
    /**
     * Current choice. It is null when nothing is selected. stopSelectedBackup clears it, and
     * isTargetSelected clears it once its target disconnects or starts closing.
     */
    private TargetSet selected;
    /**
     * User request that takes precedence over the selection and the ranking. It is cleared when it
     * expires or has nothing left to do.
     */
    private RequestedTargetSet requested;

    /**
     * Guarded by this object's monitor. wakeup(code) sets it and doWork clears it after its wait
     * decision.
     */
    private boolean wakeup;
    /**
     * Last wakeup reason, kept only for log messages and toString.
     */
    private WakeupCode wakeupCode;

    /**
     * Milliseconds until a sooner pass is wanted, with 0 meaning no request.
     * setNextBackupWakeupInterval keeps the smallest positive value seen during a pass, and doWork
     * resets it to 0 after waiting.
     */
    private long nextBackupWakeupInterval = 0;

    public BackupSelector( BackupManager bm )
    {
        super("BckpSel");
        this.bm = bm;
    }

    /**
     * Replaces any earlier request. A null backupSetId fails the precondition check with a
     * NullPointerException.
     */
    public void setRequestedTarget( long targetGuid, Long backupSetId ) {
        Preconditions.checkNotNull( backupSetId );
        this.requested = new RequestedTargetSet( targetGuid, backupSetId );
    }

    public void clearRequestedTarget( long targetGuid, Long backupSetId )
    {
        // The guid must match, and a null set id on either side matches any set. With a request
        // for (5, 7), a call with (5, null) or (5, 7) clears it, while (5, 8) or (6, 7) leaves it
        // in place.
        if ( requested != null && requested.getTargetGuid() == targetGuid &&
                ( backupSetId == null || requested.getBackupSetId() == null || requested.getBackupSetId().equals( backupSetId ) ) )
        {
            requested = null;
        }
    }

    /**
     * Runs one selection pass, then waits until the next pass is due or a wakeup arrives.
     */
    protected void doWork()
    {
        try
        {
            // Anything select() throws is caught so the worker keeps looping. An OutOfMemoryError
            // makes handleException block for an hour before the wait below.
            select();
        }
        catch (Throwable t)
        {
            handleException(t);
        }

        // grab the isUpdateInProgress value before entering the wait block
        boolean isUpdateInProgress = bm.getBackupSetsManager().isUpdateInProgress();

        synchronized (this)
        {
            // if wakeup was called between the time that we
            // started doWork() and the time we entered this block,
            // skip waiting, the change may affect the results of this
            // doWork()
            if (!wakeup)
            {
                // The delay starts at 15 minutes. With nextBackupWakeupInterval = 60,000 the wait
                // becomes one minute. The 30-second branch is only reached when that interval is 0
                // or at least 900,000, nothing is selected and a set update is in progress.
                long delay = DEFAULT_DELAY;
                long nextBackupWakeupInterval = getNextBackupWakeupInterval();
                if (nextBackupWakeupInterval > 0 && nextBackupWakeupInterval < delay) {
                    delay = nextBackupWakeupInterval;
                }

                // if there was no target to select but a file update is in progress, the file todo stats
                // may soon become populated, so select again sooner.
                else if(selected == null && isUpdateInProgress) {
                    delay = 30000L;
                }

                // wakeup() takes the same monitor before setting the flag, so a wakeup that
                // arrives before this block is seen by the check above.
                ThreadUtils.wait(this, delay);
            }

            // Cleared whether or not the wait happened, so one wakeup skips at most one wait.
            wakeup = false;
        }
        
        // The interval is recalculated during the next select()
        nextBackupWakeupInterval = 0;
    }

    /**
     * Forces the backup selector to wakeup now.
     */
    @Override
    public void wakeup()
    {
        // The no-argument form records SelectorStopped as the reason.
        wakeup(WakeupCode.SelectorStopped); // use Stopped as "default" is there any such thing
    }

    /**
     * Forces the backup selector to wakeup now, recording the reason.
     *
     * @param code
     */
    public void wakeup(WakeupCode code)
    {
        synchronized (this)
        {
            // Both fields are set under the monitor, so doWork reads a flag and reason that belong
            // together.
            wakeup = true;
            wakeupCode = code;

            if (finer())
            {
                log.trace(msg("wakeup() " + code));
            }

            super.wakeup();
        }
    }

    private void select()
    {
        if (finer())
        {
            log.trace(msg("select()...entering - " + bm));
        }

        // When the manager is not started, the selected backup and then every client are stopped
        // with DISABLED. The pass returns before validation, restore and selection.
        if (!bm.isStarted())
        {
            log.info(msg("select(): Backup is no longer started, stopping all targets - " + bm));
            stopSelectedBackup(BackupStopCode.DISABLED);
            Collection<BackupClientV1> targets = bm.getBackupClientsV1();
            for (BackupClientV1 target : targets)
            {
                target.stop( BackupStopCode.DISABLED );
            }
            return;
        }

        // Validation runs first on every pass, ahead of restores and selection.
        startValidation();

        boolean restoring = startRestoreJobs();

        // A running restore takes priority: the selected backup is stopped with RESTORING and
        // selection is skipped for this pass, so no sooner wakeup is scheduled.
        if (restoring)
        {
            if (isTargetSelected())
            {
                stopSelectedBackup(BackupStopCode.RESTORING);
            }
            return;
        }

        boolean busy = bm.isSystemBusy();

        // Busy and battery conditions stop the current backup but do not end the pass. Because
        // selected is now null, a recommended set can still become selected, but the re-check
        // before startBackup keeps it from starting.
        if (busy)
        {
            stopSelectedBackup(BackupStopCode.BUSY);
        }

        boolean battery = bm.isBatteryBlocked();

        if (battery)
        {
            stopSelectedBackup(BackupStopCode.BATTERY);
        }

        TargetSet recommended = null;

        // Without the data key nothing is recommended, so the else branch further down stops the
        // selection with NORMAL.
        if( bm.hasDataKey() )
        {
            recommended = getRecommendedTargetSet();
            // shouldUseTargetSet rejects a null set, a set whose target is out of space, and a set
            // with no scan activity and no remaining files.
            if (shouldUseTargetSet(recommended)) {
                if (finer()) {
                    log.trace("select(): recommended={}", new Object[]{recommended.toId()});
                }
            } else {
                if (finer()) {
                    log.trace("select(): recommended=none");
                }
                recommended = null;
            }
        }
        else
        {
            log.debug(msg("select(): Backup is missing the private key, stopping outbound backup - " + bm));
        }


        if (recommended != null)
        {
            // isTargetSelected may itself drop a disconnected or closing selection, which makes
            // this a change as well.
            boolean changingSelected = !isTargetSelected() || !(selected.equals(recommended));

            if (!changingSelected)
            {
                log.debug( "select() resulted in the currently selected TargetSet being recommended.  Returning." );
                // The recommendation is the current selection, so startBackup is not called again
                // and nothing is stopped.
                return;
            }
            else if (isTargetSelected())
            {
                if (finer())
                {
                    log.trace(msg("Stopping backup target and using another."));
                }

                // The old target is stopped with USING_ANOTHER before the new set replaces it.
                stopSelectedBackup(BackupStopCode.USING_ANOTHER);
            }

            selected = recommended;

            if (selected.getFileTodoStats().getNumRemainingFilesToBackup() > 0)
            {
                log.info(msg("select() SELECTED - " + selected.toId()));
            }

            // we don't re-check more-limiting reasons for this block!
            if (bm.isStarted() && !bm.isSystemBusy() && !bm.isBatteryBlocked())
            {
                // try to start the backup if we found something to do
                if (selected.getFileTodoStats().getNumRemainingFilesToBackup() > 0)
                {
                    // The backup starts on the target for this set's id only.
                    selected.getBackupTarget().startBackup(selected.getBackupSetId());
                }
                else
                {
                    // The selected target has nothing left to do, so stop it.
                    if (finer())
                    {
                        log.trace(msg("select() Stopping selected (nothing todo) - " + selected.toId()));
                    }

                   // This also nulls selected, so a set chosen only for scan activity with 0
                   // remaining files does not stay selected into the next pass.
                   stopSelectedBackup(BackupStopCode.NORMAL);
                }
            }
        }
        // nothing selected because, for example:
        // * it has no fileTodos and file update scan is not running for a backup set
        // * target is paused or outside its run window
        // * out of space condition
        // * the private key is missing
        else
        {
            if (finer())
            {
                log.trace(msg("select() NOTHING SELECTED."));
            }

            // Nothing recommended: any current selection is stopped with NORMAL and cleared.
            stopSelectedBackup(BackupStopCode.NORMAL);
        }

        if (finer())
        {
            log.trace(msg("select()...exiting"));
        }
    }

    /**
     * Stops and validates the manifest of every connected, authorized and ready backup target that needs validation.
     */
    private void startValidation()
    {
        // Validation is skipped without the data key. An eligible target is stopped with
        // VALIDATION_NEEDED before validateManifest is called.
        if (bm.hasDataKey())
        {
            Collection<BackupClientV1> targets = bm.getBackupClientsV1();
            for (BackupClientV1 target : targets)
            {
                if (target.isValidationNeeded() && target.isUsingForBackup() && target.isConnected() && target.isAuthorized() && target.isBackupReady())
                {
                    target.stop( BackupStopCode.VALIDATION_NEEDED );
                    target.validateManifest();
                }
            }
        }
        else if (finer())
        {
            log.trace(msg("startValidation(): Backup is missing the private key, skipping validation. " + bm));
        }
    }

    /**
     * Starts every available restore job on an available target.
     *
     * @return true if a target is selected for restore
     */
    private boolean startRestoreJobs()
    {
        if (finer())
        {
            log.trace("BackupSelector", new Object[]{"startRestoreJobs", new Object[0]});
        }

        // Collects availability reasons and START lines from each job and target, and is only
        // logged at trace level.
        StringBuilder b = new StringBuilder();
        boolean restoring = false;
        boolean restoreJobExists = false;
        Collection<BackupClientV1> targets = bm.getBackupClientsV1();
        for (BackupClientV1 target : targets)
        {
            RestoreJob job = target.getRestoreJob();
            if (job != null)
            {
                restoreJobExists = true;

                boolean isAvailable = job.isAvailable(b);

                if (isAvailable)
                {
                    // Passes true as the second argument here, whereas isAvailableForBackup passes
                    // false.
                    isAvailable = target.isAvailable(b,true);
                    if (isAvailable)
                    {
                        // Argument 0 is the target id and argument 1 is the restore id, so the
                        // pattern prints job= as the restore id and target= as the target id. The
                        // # pattern prints the numbers without grouping separators.
                        b.append(MessageFormat.format("    START - job={1,number,#}, target={0,number,#}\n", job.getTargetId(),
                            job.getRestoreId()));
                        target.startRestore();
                        // Every available job is started, even after one has already set
                        // restoring. The result is true if any started target reports that it is
                        // selected for restore.
                        restoring |= target.isSelectedForRestore();
                    }
                }
            }
        }

        if (finer() && restoreJobExists && !b.isEmpty())
        {
            log.traceWithNewlines(msg("Start Restores:") + "\nStart Restores:\n" + b);
        }

        if (finer())
        {
            log.trace(getClass().getName(), "startRestoreJobs", "restoring=" + restoring);
        }

        return restoring;
    }

    /**
     * Get target in the order of preference:
     * <ul>
     * <li>Use requested TargetSet
     * <li>Use selected TargetSet
     * <li>Using TargetSet with most favorable ranking
     * </ul>
     *
     * @see BackupSelectorRule
     */
    private TargetSet getRecommendedTargetSet()
    {
        if (finer())
        {
            log.trace("BackupSelector", new Object[]{"getRecommendedTargetSet", new Object[0]});
        }

        StringBuilder logBuffer = new StringBuilder();

        // The request wins when it is usable. A null result falls through to the current selection
        // and then to the ranking.
        TargetSet recommended = getRequested(logBuffer);
        if (recommended != null)
        {
            return recommended;
        }

        // isTargetSelected can clear selected here if its target disconnected or is closing.
        recommended = isTargetSelected() ? selected : null;

        // If already selected, check whether to keep using it.
        if (recommended != null)
        {
            if (finer())
            {
                logBuffer.append("    RECOMMENDED (already selected) - ").append(recommended.toId()).append("\n");
            }

            // A null result means the selection is no longer worth keeping, so the ranking decides
            // instead.
            recommended = getAndUseSelected(recommended, logBuffer);

            if (recommended != null)
            {
                return recommended;
            }
        }

        // The sets are rebuilt from the current config and clients on every call.
        SortedBackupSets<TargetSet> sortedBackupSets = getSortedBackupSets();

        // Use the rule to determine most favorable TargetSet.
        try
        {
            // The finally block logs the gathered reasons even if the rule throws.
            return rule.getRecommended(sortedBackupSets, logBuffer);
        }
        finally
        {
            if (finer())
            {
                // The reasons are logged only at trace level, and only when at least one backup
                // set existed and something was recorded.
                if (!sortedBackupSets.getSets().isEmpty() && !logBuffer.isEmpty())
                {
                    log.traceWithNewlines(msg("Select Backup:") + "\nSelect Backup:\n" + logBuffer);
                }
            }
        }
    }

    private SortedBackupSets<TargetSet> getSortedBackupSets() {
        SortedBackupSets<TargetSet> sortedBackupSets = new SortedBackupSets<TargetSet>();
        Map<Long, BackupClientV1> targets = getTargets();
        // Backup sets are visited in the order the config returns them.
        List<BackupSetConfig> prioritySortedBackupSets = bm.getConfig().backupSets.values();

        for (BackupSetConfig backupSetConfig : prioritySortedBackupSets) {
            // The BackupSet is added even if none of its destinations have a matching client.
            BackupSet backupSet = new BackupSet(this, backupSetConfig);
            sortedBackupSets.add(backupSet);

            // sort target sets
            // - list all destinations within a Backup Set
            List<DestinationConfig> dcs = backupSetConfig.destinations.values();
            sortedBackupSets.updateMax(dcs.size());

            for (DestinationConfig dest : dcs) {
                // Destinations with no client under their id are left out of the set.
                BackupClientV1 target = targets.get(dest.getId());

                if (target != null) {
                    backupSet.add(new TargetSet(target, backupSetConfig.getId()));
                }
            }
        }

        return sortedBackupSets;
    }

    private Map<Long, BackupClientV1> getTargets() {
        Map<Long, BackupClientV1> map = new HashMap<Long, BackupClientV1>();
        Collection<BackupClientV1> targets = bm.getBackupClientsV1();
        for (BackupClientV1 target : targets) {
            // Clients are keyed by target id, and a later client with the same id replaces an
            // earlier one.
            map.put(target.getTargetId(), target);
        }

        return map;
    }

    private TargetSet getRequested(StringBuilder logBuffer)
    {
        // Read once into a local so the whole check works on one request, even if the field is
        // replaced or cleared meanwhile.
        RequestedTargetSet rcr = requested;
        if (rcr != null)
        {
            boolean isExpired = rcr.isExpired();
            if (isExpired)
            {
                if (finer())
                {
                    log.trace("BSEL::isRequested() CLEARING REQUESTED; EXPIRED - {}", rcr);
                }
                // An expired request is cleared and null is returned.
                clearRequestedTarget( rcr.getTargetGuid(), rcr.getBackupSetId() );
            }
            else
            {
                BackupClientV1 bct = bm.getBackupClientV1( rcr.getTargetGuid() );
                if (bct == null)
                {
                    // A missing or unavailable target returns null but keeps the request, so it is
                    // tried again on later passes.
                    return null;
                }    
                
                boolean available = isAvailableForBackup(bct, logBuffer);
                if (!available)
                {
                    return null;
                }

                //not worth recommending requested if there's nothing to do
                TargetSet ts = new TargetSet(bct, rcr.getBackupSetId());
                FileTodoStats fts = ts.getFileTodoStats();
                // The request is honoured while a scan is running or at least one file remains.
                // Otherwise it is cleared for good.
                if ( fts.isFileUpdateActivity() || fts.getNumRemainingFilesToBackup() > 0 )
                {
                    if (finer())
                    {
                        logBuffer.append("    RECOMMENDED (requested by user) - ").append(ts.toId())
                                .append( ", fileUpdateActivity=" ).append( fts.isFileUpdateActivity() )
                                .append( ", numRemaining=" ).append( fts.getNumRemainingFilesToBackup() ).append("\n");
                    }

                    return ts;
                }
                else
                {
                    if (finer())
                    {
                        log.trace("BSEL::isRequested() CLEARING REQUESTED; NOTHING TODO - {}", bct.getTargetId() );
                    }
                    clearRequestedTarget( rcr.getTargetGuid(), rcr.getBackupSetId() );
                }
            }
        }
        return null;
    }
    
    private TargetSet getAndUseSelected(TargetSet targetSet, StringBuilder logBuffer)
    {
        BackupClientV1 tgt = targetSet.getBackupTarget();

        FileTodoStats ftStats = targetSet.getFileTodoStats();
        // The selected target must still be available and OK to recommend.
        boolean isAvailable = isAvailableForBackup(targetSet.getBackupTarget(), logBuffer);
        // The selection is dropped if its target failed availability, license or space checks, or
        // if pause, run window or next-backup time forbid it.
        if (!isAvailable)
        {
            return null;
        }

        boolean ok = isOkToRecommendForBackup(targetSet, logBuffer);
        if (!ok)
            return null;

        // Select with no questions if this target is still validating.
        if (tgt.isValidating())
        {
            logBuffer.append("    RECOMMENDED (keep using selected that is still validating) - ").append(targetSet.toId()).append("\n");
            return targetSet;
        }

        //  == CASES TO KEEP USING SELECTED ==
        // 1. keep using selected while file scan is in progress
        if (ftStats.isFileUpdateActivity() && ftStats.getNumRemainingFilesToBackup() > 0)
        {
            // Both conditions are needed: a scan with 0 remaining files, or remaining files with
            // no scan, does not keep the selection here.
            logBuffer.append("    RECOMMENDED (keep using selected because scan in progress and has remaining todos) - ").append(targetSet.toId()).append(", ")
                    .append(ftStats).append("\n");
            return targetSet;
        }
        // 2. Keep using selected if a large file is being processed
        if (isProcessingLargeFile(targetSet, logBuffer))
        {
            return targetSet;
        }
        // 3. Keep using selected if multiple backup sets
        if (isProcessingMultipleBackupSets(targetSet, logBuffer))
        {
            return targetSet;
        }

        // Null sends getRecommendedTargetSet on to the ranking rule.
        return null;
    }

    boolean isProcessingLargeFile( TargetSet targetSet, StringBuilder logBuffer )
    {
        // Only a target that is actively backing up can be mid-way through a large file.
        if (!targetSet.getBackupTarget().isBackingUp())
            return false;

        // If we have selected a large todo, then we want to wait until we make some progress on it.
        // After a timeout period we'll try selecting again.
        FileTodo currentTodo = targetSet.getFileTodoStats().getSendingFileTodo();
        // The file being sent is preferred, and the file being analyzed is used only when nothing
        // is sending.
        if (currentTodo == null)
        {
            currentTodo = targetSet.getFileTodoStats().getAnalyzingFileTodo();
        }
        if (currentTodo != null)
        {
            long todoStartTime = currentTodo.getStartTime();
            long duration = Time.getNowInMillis() - todoStartTime;
            long backupFrequency = bm.getConfig().backupSets.get(targetSet.getBackupSetId()).retentionPolicy.backupFrequency.getValue();
            if (duration > backupFrequency && duration < HALF_HOUR)
            {
                String msg = "    RECOMMENDED (keep using selected to make more progress on large file) - " + targetSet.toId() + ", duration=" + duration
                        + ", wakeupCode=" + wakeupCode;
                logBuffer.append(msg).append("\n");
                log.debug(msg);

                // Asks for the next pass within a minute so the selection is reconsidered soon.
                setNextBackupWakeupInterval(MINUTE);
                return true;
            }
        }
        return false;
    }

    boolean isProcessingMultipleBackupSets( TargetSet targetSet, StringBuilder logBuffer )
    {
        // Only applies with two or more backup sets in the config.
        if (bm.getConfig().backupSets.size() <2)
            return false;

        if (!targetSet.getBackupTarget().isBackingUp())
            return false;

        // If the current session is still young, keep working on this backup set before switching.
        FileTodo currentTodo = targetSet.getFileTodoStats().getSendingFileTodo() != null
                ? targetSet.getFileTodoStats().getSendingFileTodo()
                : targetSet.getFileTodoStats().getAnalyzingFileTodo();
        if (currentTodo == null)
            return false;

        long duration = targetSet.getTargetStats().getSessionStopwatch().getElapsed();
        if (duration < HALF_HOUR)
        {
            String msg = "    RECOMMENDED (keep using selected to make more progress on backup set) - " + targetSet.toId()
                    + ", duration=" + duration + ", wakeupCode=" + wakeupCode;
            logBuffer.append(msg).append("\n");
            log.debug(msg);

            setNextBackupWakeupInterval(MINUTE);
            return true;
        }
        return false;
    }

    boolean isAvailableForBackup( BackupClientV1 target, StringBuilder logBuffer)
    {
        // The client's own availability check comes first, then license permissions, then free
        // space.
        boolean isAvailable = target.isAvailable(logBuffer, false);

        if (!isAvailable)
            return false;

        // BACKUP_2 is required for every target, and HOSTED_2 is additionally required when the
        // target is a cloud target.
        if (!bm.getLicense().isAuthorized( Permissions.Backup.BACKUP_2 ))
        {
            String msg = "SKIP (backup denied, no permission to backup) - permission=" + Permissions.Backup.BACKUP_2 + ", target=" + target; 
            if (finer())
                logBuffer.append( "    " ).append(msg).append("\n");

            return false;
        }

        if (target.isCloud() && !bm.getLicense().isAuthorized( Permissions.Backup.HOSTED_2 ))
        {
            String msg = "SKIP (backup denied, no permission to backup to CPC) - permission=" + Permissions.Backup.HOSTED_2 + ", target=" + target;
            if (finer())
                logBuffer.append( "    " ).append(msg).append("\n");

            return false;
        }

        BackupClientStats stats = target.getStats();
        // An out-of-space target is skipped even when it is otherwise available and licensed.
        if (stats.isOutOfSpace())
        {
            if (finer())
                logBuffer.append( "    SKIP (out of space) - " ).append(target).append("\n");
            return false;
        }

        return true;
    }

    /**
     * Checks if OK to recommend target for backup based on other
     * params such as run windows and time out ranges.
     * @param targetSet
     * @param logBuffer
     * @return true if the target set may be recommended
     */
    boolean isOkToRecommendForBackup( TargetSet targetSet, StringBuilder logBuffer )
    {
        // A target not in use for backup is rejected without a log entry or a wakeup request.
        if (!targetSet.getBackupTarget().isUsingForBackup())
            return false;

        FileTodoStats fts = targetSet.getFileTodoStats();

        if (fts.isPaused())
        {
            if (finer())
            {
                logBuffer.append("    SKIP (backup paused) - ").append(targetSet.toId()).append("\n");
            }

            // wake up again when the pause is over
            Optional<Long> interval = calculateNextWakeupInterval( targetSet );
            // Schedules a sooner pass for when the pause ends, if that is under 15 minutes away
            // and inside the run window.
            interval.ifPresent( this::setNextBackupWakeupInterval );
            return false;
        }

        // do not backup during off hours...
        RunWindow runWindow = getRunWindow(targetSet.getBackupSetId());
        try
        {
            // A run window that fails to parse only logs a warning, and the check then continues
            // as if the time were inside the window.
            if (!runWindow.within())
            {
                Optional<Long> interval = calculateNextWakeupInterval(targetSet);
                interval.ifPresent(this::setNextBackupWakeupInterval);

                if (finer())
                {
                    logBuffer.append("    SKIP (not within backup run window) - ").append(targetSet.toId());
                    logBuffer.append(", ").append(runWindow).append("\n");
                }
                return false;
            }
        }
        catch (ParseException e)
        {
            log.warn(msg("Unable to parse " + runWindow));
        }

        // Don't attempt another backup until the stop period has elapsed.
        long now = Time.getNowInMillis();
        long next = fts.getNextBackupTimestamp();
        // A next-backup time still in the future rejects the set, and a wakeup is scheduled for
        // when it is due.
        if (next > now)
        {
            Optional<Long> interval = calculateNextWakeupInterval( targetSet );
            interval.ifPresent( this::setNextBackupWakeupInterval );

            if (finer())
            {
                logBuffer.append("    SKIP (next backup not OK until ").append(new java.util.Date(next)).append(") - ").append(targetSet.toId())
                        .append("\n");
            }
            return false;
        }

        return true;
    }


    private RunWindow getRunWindow( Long backupSetId ) {
        return bm.getConfig().backupSets.get( backupSetId ).backupRunWindow.getValue();
    }

    Optional<Long> calculateNextWakeupInterval( TargetSet targetSet )
    {
        long now = Time.getNowInMillis();

        FileTodoStats fileTodoStats = targetSet.getFileTodoStats();
        long nextBackupTimestamp = fileTodoStats.getNextBackupTimestamp();
        long resumeTimestamp = fileTodoStats.getResumeTime();
        // The later of the next-backup time and the resume time is used. With next at now+2
        // minutes and resume at now+5 minutes, the target time is now+5 minutes.
        long newNextBackupTimestamp = Math.max( nextBackupTimestamp, resumeTimestamp );
        // Both times already past means there is nothing to wait for, so no interval is returned.
        if ( newNextBackupTimestamp < now )
        {
            log.debug( "No new 'nextBackupTimestamp' to calculate. target={}", targetSet );
            return Optional.empty();
        }

        RunWindow runWindow = getRunWindow(targetSet.getBackupSetId());

        Optional<Long> newTimestampInRunWindow;
        try
        {
            Date newTimestampDate = Date.from( Instant.ofEpochMilli( newNextBackupTimestamp ) );
            // The target time is mapped to the run window's next run time and converted back to
            // epoch milliseconds.
            newTimestampInRunWindow = runWindow.getNextRunTime( newTimestampDate ).map( date -> date.toInstant().toEpochMilli() );
        }
        catch ( ParseException e )
        {
            log.warnWithDebugStack( "Failed to parse run window. runWindow={}", e, runWindow );
            return Optional.empty();
        }
        if ( newTimestampInRunWindow.isEmpty() )
        {
            log.debug( "No valid next timestamp for runWindow. {}", runWindow );
            return Optional.empty();
        }

        // With now = 0, a run time of 600,000 returns 600,000. A run time of 900,000 or later
        // returns empty, because the default 15-minute wait covers it.
        if ( newTimestampInRunWindow.get() - now >= DEFAULT_DELAY )
        {
            log.debug( "next timestamp is after default delay ({}). Doing nothing", Duration.ofMillis( DEFAULT_DELAY ) );
            return Optional.empty();
        }

        // The result is relative to now, in milliseconds.
        return newTimestampInRunWindow.map( timestamp -> timestamp - now );
    }

    private void setNextBackupWakeupInterval( long delay )
    {
        // The smallest positive request wins. With the current value at 60,000, a request for
        // 300,000 keeps 60,000. With the current value at 0, the request is taken as is.
        long cur = getNextBackupWakeupInterval();
        if ( cur > 0 )
        {
            nextBackupWakeupInterval = Math.min( cur, delay );
        }
        else
        {
            nextBackupWakeupInterval = delay;
        }
    }

    long getNextBackupWakeupInterval()
    {
        return nextBackupWakeupInterval;
    }

    private void stopSelectedBackup(BackupStopCode stopCode)
    {
        // Does nothing when nothing is selected. Otherwise the target is stopped with the given
        // code and the selection is cleared.
        if (selected != null)
        {
            selected.getBackupTarget().stopBackup(stopCode);
            selected = null;
        }
    }

    // Use the target set only if it has space and either a scan in progress or files remaining to back up.
    boolean shouldUseTargetSet(TargetSet recommendedTargetSet) {
        // Out of space is checked before scan activity, so a scanning set on a full target is
        // still rejected.
        if (recommendedTargetSet == null) {
            log.trace("don't use: target set not found");
            return false;
        }
        if (recommendedTargetSet.getTargetStats().isOutOfSpace()) {
            log.trace("don't use: target is out of space for recommendedTargetSet={}", recommendedTargetSet);
            return false;
        }

        if (recommendedTargetSet.getFileTodoStats().isFileUpdateActivity()) {
            log.trace("do use: scan in progress for recommendedTargetSet={}", recommendedTargetSet);
            return true;
        }

        // Reached only without scan activity, so the set is used only if at least one file
        // remains.
        int numRemainingFiles = recommendedTargetSet.getNumRemainingFilesToBackup();
        if (numRemainingFiles > 0) {
            log.trace("do use: work found for recommendedTargetSet={}, numRemainingFiles={}", recommendedTargetSet, numRemainingFiles);
            return true;
        }

        log.trace("don't use: no work found for recommendedTargetSet={}", recommendedTargetSet);
        return false;
    }

    protected boolean handleException(Throwable t)
    {
        try
        {
            // On an OutOfMemoryError, an event is sent and the worker thread blocks for up to an
            // hour before its next pass. Any other throwable is logged as a warning.
            if (t instanceof OutOfMemoryError)
            {
                bm.sendEvent(new OutOfMemoryEvent( this, (OutOfMemoryError) t, "OutOfMemoryError in BackupSelector!" ));
                ThreadUtils.wait(this, 1 * HOUR);
            }
            else
            {
                log.warn(msg("Problem in BackupSelector " + t), t);
            }
        }
        catch (Throwable t1)
        {
            // A failure while handling the first throwable is logged at info level and not
            // rethrown, and true is still returned.
            log.info(msg("UNEXPECTED Exception in BackupSelector while logging another exception - e1=" + t1 + ", e=" + t));
        }
        return true;
    }


    private boolean isTargetSelected()
    {
        if (selected != null)
        {
            // A disconnected or closing target's selection is dropped without calling stopBackup.
            if (!selected.getBackupTarget().isConnected() || selected.getBackupTarget().isClosing())
            {
                selected = null;
            }
        }
        // The target must also report itself as selected for this to count as a current selection.
        return selected != null && selected.getBackupTarget().isSelected();
    }

    protected static boolean finer()
    {
        // Trace level gates every detailed message and all logBuffer appends guarded by finer().
        return log.isTraceEnabled();
    }

    private String msg( String m )
    {
        // Each message gets the BSEL prefix and ends with this selector's full toString state.
        return "BSEL:: " + m + "; " + this;
    }

    @Override
    public String toString()
    {
        StringBuilder b = new StringBuilder();
        b.append(super.toString());
        b.append(", wakeup = ").append(wakeup);
        b.append(", wakeupCode = ").append(wakeupCode);
        b.append(", nextBackupWakeupInterval = ").append(getNextBackupWakeupInterval());
        b.append(", selectedTarget = ").append(selected);
        b.append(", requestedTarget = ").append(requested);
        b.append("]");
        return b.toString();
    }
}
