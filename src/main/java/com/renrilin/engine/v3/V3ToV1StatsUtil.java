/*
 * Folds the engine's per-plan and per-session summaries for one source and destination pair into a
 * single BackupClientStats, the shape the V1 backup client reports. The one static method sets
 * identity and readiness first. It then folds the backup sessions into timestamps and remaining
 * work, and finally folds the plans' scan totals. Nothing is kept between calls, so the result
 * depends only on the arguments and the two services it queries.
 */
package com.renrilin.engine.v3;

import com.ixlatra.service.model.SocialNetworkModel;
import com.renrilin.backup.BackupManager;
import com.renrilin.backup.BackupNotReadyCode;
import com.renrilin.backup.manifest.OutOfSpaceStats;
import com.renrilin.backup.save.BackupClientStats;
import com.renrilin.engine.v3.datasession.SessionStats;
import com.renrilin.engine.v3.stats.V3EngineStatsSummary;
import com.renrilin.keys.DestinationGuid;

import java.util.List;
import java.util.Optional;

/**
 * Gives the v3 engine's statistics of a source and destination pair in the form of the V1 backup client's stats.
 */
public final class V3ToV1StatsUtil {

    private V3ToV1StatsUtil() {
    }

    /**
     * The pair's stats from its backup sessions (one per plan): backing up while one runs, the latest backup, the
     * earliest completed backup, the remaining work summed, paused until the latest resume time, the next backup the
     * earliest scheduled; scanning while a plan scans, with the plans' scanned totals; the destination's archive
     * size and out-of-space state. Selected for backup when a plan backs up to the destination.
     */
    public static BackupClientStats buildV1Stats(long sourceId, long targetId, BackupNotReadyCode notReadyCode,
            Optional<V3EngineStatsSummary.DestinationStatsSummary> destinationStats,
            Optional<OutOfSpaceStats> outOfSpaceStats, List<V3EngineStatsSummary.PlanStatsSummary> planStats,
            List<V3EngineStatsSummary.BackupSessionStatsSummary> backupSessionStats, BackupManager backupManager,
            SocialNetworkModel socialNetworkModel) {
        final BackupClientStats stats = new BackupClientStats(sourceId, targetId);
        stats.setBackupNotReadyCode(notReadyCode);
        stats.setBackupSystemStarted(backupManager.isStarted());
        // Short-circuit: the social network model is asked only when there are no sessions, so a
        // destination that plans list but no session has reached yet still counts as selected.
        stats.setSelectedForBackup(!backupSessionStats.isEmpty()
                || !socialNetworkModel.getPlanUidsForDestination(DestinationGuid.of(targetId)).isEmpty());
        outOfSpaceStats.ifPresent(stats::setOutOfSpace);
        // A negative size means storage had none (GetV3EngineStatsCmd writes -1 then), and the
        // client's remote manifest size is then left unset.
        destinationStats.filter(destination -> destination.getRemoteArchiveSize() >= 0)
                .ifPresent(destination -> stats.setRemoteManifestSize(destination.getRemoteArchiveSize()));

        // The start values are identities for the folds: 0 for maxima and sums, Long.MAX_VALUE for
        // minima, so an empty session list can be recognised afterwards.
        boolean backingUp = false;
        long lastBackup = 0;
        long lastCompleted = Long.MAX_VALUE;
        long resume = 0;
        long nextBackup = Long.MAX_VALUE;
        int remainingFiles = 0;
        long remainingBytes = 0;
        for (V3EngineStatsSummary.BackupSessionStatsSummary session : backupSessionStats) {
            final SessionStats sessionStats = session.getSessionStats();
            backingUp |= session.isActive();
            lastBackup = Math.max(lastBackup, sessionStats.getLastBackupTimestamp());
            // The minimum is used, so sessions completed at 500 and 300 give 300 and the pair is
            // only as current as its oldest plan.
            lastCompleted = Math.min(lastCompleted, sessionStats.getLastCompletedBackupTimestamp());
            resume = Math.max(resume, sessionStats.getResumeTimestamp());
            // Sessions with no scheduled run (0 or less) are skipped so they cannot pull the
            // minimum to 0; for example, sessions scheduled at 0 and 900 give 900.
            if (sessionStats.getNextBackupTimestamp() > 0) {
                nextBackup = Math.min(nextBackup, sessionStats.getNextBackupTimestamp());
            }
            remainingFiles += sessionStats.getNumRemainingFilesToBackup();
            remainingBytes += sessionStats.getNumRemainingSourceBytes();
        }
        stats.setBackingUp(backingUp);
        stats.setLastBackupTimestamp(lastBackup);
        // MAX_VALUE still means no session was seen and is reported as 0; a negative minimum is
        // clamped to 0 as well.
        stats.setLastCompletedBackupTimestamp(lastCompleted == Long.MAX_VALUE ? 0 : Math.max(lastCompleted, 0));
        stats.setResumeTime(resume);
        // As above, MAX_VALUE left from the fold means no session had a run scheduled, reported as
        // 0.
        stats.setNextBackupTimestamp(nextBackup == Long.MAX_VALUE ? 0 : nextBackup);
        stats.setNumRemainingFilesToBackup(remainingFiles);
        stats.setNumRemainingSourceBytes(remainingBytes);

        boolean scanning = false;
        long filesScanned = 0;
        long bytesScanned = 0;
        for (V3EngineStatsSummary.PlanStatsSummary plan : planStats) {
            scanning |= plan.getScanStats().isScanning();
            filesScanned += plan.getScanStats().getNumFilesScanned();
            bytesScanned += plan.getScanStats().getNumBytesScanned();
        }
        stats.setScanning(scanning);
        // Summed as long, then capped because the client field is an int; 3,000,000,000 files
        // report 2,147,483,647. The byte total stays a long.
        stats.setNumFilesScanned((int) Math.min(filesScanned, Integer.MAX_VALUE));
        stats.setNumBytesScanned(bytesScanned);
        return stats;
    }
}
