/*
 * Works out the millisecond time at which a backup session should next run.
 * getNextScheduledTimestamp picks a base time from the session state in a fixed order: paused
 * sessions wait for their resume time, requested, never-completed, or failed backups with a
 * connected peer run as soon as possible, failed ones with a disconnected peer wait a minute, and
 * otherwise the plan's interval is added to the last completed backup. Each branch passes its base
 * through getNextAvailableTimestamp, which pushes it at least one second into the future and then
 * fits it to the session's run window.
 */
package com.renrilin.engine.v3.datasession;

import com.renrilin.backup.RunWindow;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.Time;

import java.text.ParseException;
import java.util.Date;
import java.util.Optional;

/**
 * Used to determine when a {@link BackupSession} needs to be scheduled to run.
 */
public class BackupSessionScheduleUtil implements IBackupSessionScheduleUtil {

    private static final Logger log = LoggerFactory.getLogger(BackupSessionScheduleUtil.class, "V3E::");

    /* (non-Javadoc)
     * @see com.renrilin.engine.v3.datasession.IBackupSessionScheduleUtil#getNextScheduledTimestamp(com.renrilin.engine.v3.datasession.BackupSession, com.renrilin.engine.v3.datasession.BackupSessionControllerService)
     */
    @Override
    public long getNextScheduledTimestamp(
        BackupSession session,
        BackupSessionControllerService controllerService) {
        final BackupSessionId backupSessionId = session.getId();
        final SessionStats stats = session.getBackupSessionStats();
        final long lastCompletedBackupTs = stats.getLastCompletedBackupTimestamp();
        final long lastBackupTs = stats.getLastBackupTimestamp();

        // Checked first, so a paused session waits for its resume time even when a backup was
        // requested or the last one failed.
        if (session.isPaused()) {
            return getTimestampForPausedBackup(session);
        }

        if (session.isBackupRequested()) {
            log.trace("Backup requested by user");
            return getNextAvailableTimestamp(session);
        }

        // A zero or negative completion time means no backup has completed yet, so the session
        // runs as soon as the window allows.
        if (lastCompletedBackupTs <= 0) {
            log.trace("No last backup ts");
            return getNextAvailableTimestamp(session);
        }

        // An attempt newer than the last completion means that attempt did not complete. Example:
        // lastBackupTs 5,000 and lastCompletedBackupTs 3,000 take this branch; equal values fall
        // through to the regular interval.
        if (lastBackupTs > lastCompletedBackupTs) {
            log.trace("Last Backup failed");
            if (!controllerService.isRemotePeerConnected(backupSessionId)) {
                return getTimestampForDisconnectedPeer(session);
            }
            return getNextAvailableTimestamp(session);
        }

        return getNextRegularlyScheduledTimestamp(session, controllerService);
    }

    /* (non-Javadoc)
     * @see com.renrilin.engine.v3.datasession.IBackupSessionScheduleUtil#getNextAvailableTimestamp(com.renrilin.engine.v3.datasession.BackupSession, java.lang.Long)
     */
    @Override
    public long getNextAvailableTimestamp(BackupSession session, Long timestamp) {
        // Make sure the next scheduled timestamp is in the future. (Hard-coded to 1s this could be configurable)
        long futureBackupTs = Math.max(timestamp, Time.getNowInMillis() + 1000L);

        // Adjust for run window
        final RunWindow runWindow = session.getRunWindow();
        // Example with now at 10,000: a requested time of 0 becomes 11,000, while 50,000 stays
        // 50,000. A null timestamp throws NullPointerException when unboxed.
        Optional<Date> dateOptional;
        try {
            // The window's answer replaces the clamped time; if the window cannot be parsed or
            // yields no run time, the clamped time is returned so the session is still scheduled.
            dateOptional = runWindow.getNextRunTime(new Date(futureBackupTs));
        } catch (ParseException e) {
            log.warn("Failed to parse RunWindow. Scheduling to run at {}. RunWindow={}",
                futureBackupTs,
                runWindow);
            return futureBackupTs;
        }

        if (!dateOptional.isPresent()) {
            // If we could not correct the schedule just use the provided value.
            log.warn("Run window is empty. Scheduling to run at {}. RunWindow={}",
                futureBackupTs,
                runWindow);
            return futureBackupTs;
        }

        long nextBackupTs = dateOptional.get().getTime();
        log.trace("nextBackupTimestamp adjusted to fit in run window. Scheduling at {}", nextBackupTs);
        return nextBackupTs;
    }

    /* (non-Javadoc)
     * @see com.renrilin.engine.v3.datasession.IBackupSessionScheduleUtil#getNextAvailableTimestamp(com.renrilin.engine.v3.datasession.BackupSession)
     */
    @Override
    public long getNextAvailableTimestamp(BackupSession session) {
        // Passing 0 lets the one-second floor win, giving now plus one second before run-window
        // adjustment.
        long timestamp = getNextAvailableTimestamp(session, 0l);
        log.debug("Scheduling immediately ts={} {}", timestamp, session.getId());
        return timestamp;
    }

    /**
     * @see #getNextScheduledTimestamp(BackupSession, BackupSessionControllerService)
     */
    private long getTimestampForPausedBackup(BackupSession session) {
        long resumeTimestamp = session.getBackupSessionStats().getResumeTimestamp();
        long nextBackupTs = getNextAvailableTimestamp(session, resumeTimestamp);
        log.debug("Backup paused. schedule after resume timestamp. ResumeTs={}, nextTs={}, {}",
            resumeTimestamp,
            nextBackupTs,
            session.getId());
        return nextBackupTs;
    }

    /**
     * @see #getNextScheduledTimestamp(BackupSession, BackupSessionControllerService)
     */
    private long getTimestampForDisconnectedPeer(BackupSession session) {
        final SessionStats stats = session.getBackupSessionStats();
        // The one-minute offset outweighs the one-second floor, so the retry lands about a minute
        // out before the run window applies.
        long nextBackupTs = getNextAvailableTimestamp(session, Time.getNowInMillis() + 60000L);
        log.debug("Remote peer is not connected. Schedule in 1min. lastBackupTs={}, lastCompletedBackupTs={}, nextTs={}, {}",
            stats.getLastBackupTimestamp(),
            stats.getLastCompletedBackupTimestamp(),
            nextBackupTs,
            session.getId());
        return nextBackupTs;
    }

    /**
     * @see #getNextScheduledTimestamp(BackupSession, BackupSessionControllerService)
     */
    private long getNextRegularlyScheduledTimestamp(BackupSession session,
        BackupSessionControllerService controllerService) {
        final BackupSessionId backupSessionId = session.getId();
        final long lastCompletedBackupTs = session.getBackupSessionStats().getLastCompletedBackupTimestamp();
        // Example: last completion at 1,000,000 with an interval of 3,600,000 gives a base of
        // 4,600,000; if that is less than a second away or already past, the floor moves it to now
        // plus one second.
        long backupIntervalMs = controllerService.getBackupInterval(backupSessionId.getPlanUid());
        long nextBackupTs = getNextAvailableTimestamp(session, lastCompletedBackupTs + backupIntervalMs);
        log.debug("Completed successfully, schedule for next interval. lastCompletedBackupTs={}, backupIntervalMs={}, nextTs={}, {}",
            lastCompletedBackupTs,
            backupIntervalMs,
            nextBackupTs,
            backupSessionId);
        return nextBackupTs;
    }
}
