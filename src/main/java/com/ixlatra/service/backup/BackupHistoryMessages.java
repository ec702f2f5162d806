/*
 * Turns scan, backup, restore, corruption, out-of-space, not-ready and maintenance events into
 * localized history lines through HistoryLogger, using keys built from NAME plus an event suffix.
 * The private log helpers resolve the text once. When the entity is a BackupClientV1 they also
 * copy it to BackupFilesLogger or RestoreFilesLogger, then pass it to HistoryLogger with a "!"
 * prefix; the other calls pass a key and its arguments instead. Most events choose a ".target" or
 * ".source" key depending on whether the entity is a BackupClientV1. Computer names come from the
 * app's Computer record, falling back to the remote id.
 */
package com.ixlatra.service.backup;

import com.ixlatra.common.Computer;
import com.ixlatra.common.User;
import com.ixlatra.common.util.CPFormatter;
import com.ixlatra.service.CPText;
import com.ixlatra.service.history.HistoryLogger;
import com.ixlatra.service.text.OutOfSpaceReason;
import com.renrilin.backup.IBackupEntity;
import com.renrilin.backup.BackupNotReadyCode;
import com.renrilin.backup.BackupServerV1;
import com.renrilin.backup.BackupStopCode;
import com.renrilin.backup.BackupClientV1;
import com.renrilin.backup.manifest.BackupArchiveProperties;
import com.renrilin.backup.manifest.OutOfSpaceStats;
import com.renrilin.backup.manifest.maintenance.ArchiveMaintenanceStats;
import com.renrilin.backup.path.ScanStats;
import com.renrilin.backup.restore.RestoreJob;
import com.renrilin.backup.restore.RestoreResult;
import com.renrilin.backup.restore.RestoreStats;
import com.renrilin.backup.save.BackupStats;
import com.renrilin.io.path.Path;
import com.renrilin.io.path.PathSet;
import com.renrilin.utils.LangUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Logger;

/**
 * This class contains all the "end user friendly" messages that get logged to the backup history, kept in a single
 * place.
 */
public class BackupHistoryMessages {

    private static final Logger log = Logger.getLogger(BackupHistoryMessages.class.getName());
    /**
     * Prefix for every message key; for example, scanStarted looks up
     * "BackupHistoryMessages.scanStarted".
     */
    private static final String NAME = BackupHistoryMessages.class.getSimpleName() + "."; //$NON-NLS-1$
    private final BackupController bc;

    public BackupHistoryMessages(BackupController bc) {
        this.bc = bc;
    }

    void scanStarted() {
        HistoryLogger.info(NAME + "scanStarted"); //$NON-NLS-1$
    }

    /**
     * stats is read only when the scan completed; it supplies the duration, a pluralized file
     * count and a formatted total size.
     */
    void scanStopped(boolean completed, ScanStats stats) {
        if (completed) {
            String duration = CPText.getElapsedTimeString(stats.getScanDurationInMs());
            String files = HistoryLogger.getPluralString("file", stats.getTotalFiles()); //$NON-NLS-1$
            String bytes = com.renrilin.io.Byte.formatSmartly(stats.getTotalSize());
            HistoryLogger.info(NAME + "scanStopped.complete", duration, files, bytes); //$NON-NLS-1$
        } else {
            HistoryLogger.info(NAME + "scanStopped.stopped"); //$NON-NLS-1$
        }
    }

    // ************************************************************************************************************************************************
    // backup messages
    // ************************************************************************************************************************************************

    private void logBackupInfo(IBackupEntity backupEntity, String name, Object... params) {
        String msg = HistoryLogger.getString(name, params);
        if (backupEntity instanceof BackupClientV1) {
            BackupFilesLogger.info(backupEntity.getTargetId(), msg);
        }
        HistoryLogger.info("!" + msg);
    }

    private void logBackupWarning(IBackupEntity backupEntity, String name, Object... params) {
        String msg = HistoryLogger.getString(name, params);
        if (backupEntity instanceof BackupClientV1) {
            BackupFilesLogger.warning(backupEntity.getTargetId(), msg);
        }
        HistoryLogger.warning("!" + msg);
    }

    // ************************************************************************************************************************************************
    // restore messages
    // ************************************************************************************************************************************************

    private void logRestoreInfo(IBackupEntity backupEntity, String name, Object... params) {
        String msg = HistoryLogger.getString(name, params);
        if (backupEntity instanceof BackupClientV1) {
            RestoreFilesLogger.info(backupEntity.getTargetId(), msg);
        }
        HistoryLogger.info("!" + msg);
    }

    private void logRestoreWarning(IBackupEntity backupEntity, String name, Object... params) {
        String msg = HistoryLogger.getString(name, params);
        if (backupEntity instanceof BackupClientV1) {
            RestoreFilesLogger.warning(backupEntity.getTargetId(), msg);
        }
        HistoryLogger.warning("!" + msg);
    }

    void backupStarted(IBackupEntity backupEntity) {
        // A BackupServerV1 with the same identity on both ends gets no history line.
        if (backupEntity instanceof BackupServerV1 && ((BackupServerV1) backupEntity).isSameIdentity()) {
            log.fine("Skip backup started history message for DIRECT BackupServerV1."); //$NON-NLS-1$
            return;
        }
        // direction(entity, true) gives the "to" string for a client and "from" for any other
        // entity.
        logBackupInfo(backupEntity, NAME + "backupStarted", direction(backupEntity, true), getComputerName(backupEntity)); //$NON-NLS-1$
    }

    /**
     * Writes up to three parts: a summary (or the empty message), a stop reason, and retry
     * details. A null retries collection is treated as empty.
     */
    void backupStopped(IBackupEntity backupEntity, boolean completed, BackupStopCode stopReasonCode, Collection<File> retries, Long backupSetId) {
        if (backupEntity instanceof BackupServerV1 && ((BackupServerV1) backupEntity).isSameIdentity()) {
            log.fine("Skip backup stopped history message for DIRECT BackupServerV1."); //$NON-NLS-1$
            return;
        }

        String result = null;
        String files = null;
        String rate = null;
        String computer = null;

        BackupStats stats = backupEntity.getStats();
        int numCompleted = stats.getSessionFilesCompleted();
        if (retries == null) {
            retries = new ArrayList<File>(0);
        }

        // The short "empty" message needs all three conditions; for example, completed with 0
        // files but 2 retries still gets the full summary plus a retry summary.
        if (completed && numCompleted == 0 && retries.isEmpty()) {
            logBackupInfo(backupEntity, NAME + "backupStopped.empty"); //$NON-NLS-1$
        } else {
            result = completed ? HistoryLogger.getString("completed") : HistoryLogger.getString("stopped"); //$NON-NLS-1$ //$NON-NLS-2$
            files = HistoryLogger.getPluralString("file", numCompleted); //$NON-NLS-1$
            rate = ""; //$NON-NLS-1$
            String speedBoost = "";
            double actualRate = 0.0;
            double completedRate = 0.0;
            // Clients report their send rate and a completed rate. Other entities report a receive
            // rate and leave completedRate at 0.0, so only clients can show a speed boost.
            if (backupEntity instanceof BackupClientV1) {
                actualRate = stats.getSendRateInBytesPerSec();
                completedRate = stats.getSessionCompletedRateInBytesPerSec();
            } else {
                actualRate = stats.getReceiveRateInBytesPerSec();
            }
            if (actualRate > 0.0) {
                rate = HistoryLogger.getString("rate", com.renrilin.io.Byte.formatInKB(actualRate)); //$NON-NLS-1$
            }
            // For example, an actual rate of 100 KB/s and a completed rate of 250 KB/s adds the
            // boost text; if the completed rate is at or below the actual rate, it stays an empty
            // string.
            if (completedRate > 0.0 && completedRate > actualRate) {
                speedBoost = HistoryLogger.getString("speedBoost", com.renrilin.io.Byte.formatInKB(completedRate)); //$NON-NLS-1$
            }
            computer = getComputerName(backupEntity);
            if (backupEntity instanceof BackupClientV1) {
                logBackupInfo(backupEntity, NAME + "backupStopped.target", result, computer, files, rate, speedBoost); //$NON-NLS-1$
            } else {
                logBackupInfo(backupEntity, NAME + "backupStopped.source", result, computer, files, rate, speedBoost); //$NON-NLS-1$
            }
        }

        // The reason is logged only for an incomplete run with a code other than NONE, and it
        // follows the summary.
        if (!completed && stopReasonCode != BackupStopCode.NONE) {
            logBackupInfo(backupEntity, NAME + "backupStopped.reason", getStopMessage(stopReasonCode)); //$NON-NLS-1$
        }

        if (!retries.isEmpty()) {
            // The retry delay comes from the controller for this backup set and is formatted as
            // elapsed time.
            String retryDelay = CPText.getElapsedTimeString(bc.getFileRetryDelay(backupSetId));
            files = HistoryLogger.getPluralString("file", retries.size()); //$NON-NLS-1$
            logBackupInfo(backupEntity, NAME + "backupStopped.retry.summary", files, retryDelay); //$NON-NLS-1$
            if (backupEntity instanceof BackupClientV1) {
                // Per-file retry lines go only to the backup files log, never to the history.
                for (File file : retries) {
                    String msg = HistoryLogger.getString(NAME + "backupStopped.retry.file", file); //$NON-NLS-1$
                    BackupFilesLogger.warning(backupEntity.getTargetId(), msg);
                }
            }
        }
    }

    /**
     * Looks up "BackupStopCode.<code>" and falls back to the enum's own text when no localized
     * value exists.
     */
    private String getStopMessage(BackupStopCode stopReasonCode) {
        String value = HistoryLogger.getString(BackupStopCode.class.getSimpleName() + "." + stopReasonCode.toString()); //$NON-NLS-1$
        if (!LangUtils.hasValue(value)) {
            value = stopReasonCode.toString();
        }
        return value;
    }

    void restoreStarted(IBackupEntity backupEntity, RestoreJob restoreJob) {
        if (backupEntity instanceof BackupServerV1 && ((BackupServerV1) backupEntity).isSameIdentity()) {
            log.fine("Skip restore started history message for DIRECT BackupServerV1."); //$NON-NLS-1$
            return;
        }
        int numFiles = restoreJob.getNumFilesToRestore();
        long numBytes = restoreJob.getNumBytesToRestore();
        String files = HistoryLogger.getPluralString("file", numFiles); //$NON-NLS-1$
        String bytes = com.renrilin.io.Byte.formatSmartly(numBytes);
        // direction(entity, false) reverses the backup case: "from" for a client and "to"
        // otherwise.
        logRestoreInfo(backupEntity, NAME + "restoreStarted", direction(backupEntity, false), getComputerName(backupEntity), files, bytes); //$NON-NLS-1$
        // The destination line is written only on the client side; a restore path without a value
        // is reported as the original location.
        if (backupEntity instanceof BackupClientV1) {
            if (LangUtils.hasValue(restoreJob.getRestorePath())) {
                logRestoreInfo(backupEntity, NAME + "restoreDestination", restoreJob.getRestorePath()); //$NON-NLS-1$
            } else {
                String value = HistoryLogger.getString(NAME + "restoreDestination.originalLocation"); //$NON-NLS-1$
                logRestoreInfo(backupEntity, NAME + "restoreDestination", value); //$NON-NLS-1$
            }
        }
    }

    void restoreStopped(IBackupEntity backupEntity, RestoreStats stats, boolean completed, long resumeTime) {
        if (backupEntity instanceof BackupServerV1 && ((BackupServerV1) backupEntity).isSameIdentity()) {
            log.fine("Skip restore stopped history message for DIRECT BackupServerV1."); //$NON-NLS-1$
            return;
        }
        int numCompleted = stats.getNumFilesRestored();
        String result = completed ? HistoryLogger.getString("completed") : HistoryLogger.getString("stopped"); //$NON-NLS-1$ //$NON-NLS-2$
        String files = HistoryLogger.getPluralString("file", numCompleted); //$NON-NLS-1$
        // On a restore the client receives and the other side sends, so the rate is read from the
        // opposite side to the backup case.
        double rate = (backupEntity instanceof BackupClientV1) ? stats.getReceiveRateInBytesPerSec() : stats.getSendRateInBytesPerSec();
        String rateString = com.renrilin.io.Byte.formatInKB(rate);
        String computer = getComputerName(backupEntity);

        if (backupEntity instanceof BackupClientV1) {
            logRestoreInfo(backupEntity, NAME + "restoreStopped.target", result, computer, files, rateString); //$NON-NLS-1$
            // 0 and Long.MAX_VALUE both mean no scheduled resume. For example, a resumeTime 120000
            // ms in the future passes 120000 to getElapsedTimeString; a time already past logs
            // nothing.
            if (!completed && resumeTime > 0 && resumeTime != Long.MAX_VALUE) {
                long diff = resumeTime - System.currentTimeMillis();
                if (diff > 0) {
                    String restoreRetryDuration = CPText.getElapsedTimeString(diff);
                    HistoryLogger.info(NAME + "restoreStopped.retry", restoreRetryDuration); //$NON-NLS-1$
                }
            }
        } else {
            // The source side logs by key directly, so no restore files log copy is made.
            HistoryLogger.info(NAME + "restoreStopped.source", result, computer, files, rateString); //$NON-NLS-1$
        }

        if (backupEntity instanceof BackupClientV1) {
            // Each problem is logged under the first matching category only; a result matching
            // none is counted in the summary but gets no line of its own.
            Collection<RestoreResult> problems = stats.getProblemResults();
            if (problems != null && problems.size() > 0) {
                logRestoreWarning(backupEntity, NAME + "restoreStopped.failed", HistoryLogger.getPluralString("file", problems.size())); //$NON-NLS-1$ //$NON-NLS-2$
                Iterator<RestoreResult> iter = problems.iterator();
                while (iter.hasNext()) {
                    final RestoreResult restoreResult = iter.next();
                    if (restoreResult.isProblemChecksumFailed()) {
                        logRestoreWarning(backupEntity, NAME + "restoreStopped.failed.checksum", restoreResult.getOutputPath()); //$NON-NLS-1$
                    } else if (restoreResult.isProblemUnableToReplaceOriginal()) {
                        logRestoreWarning(backupEntity, NAME + "restoreStopped.failed.replace", restoreResult.getOutputPath()); //$NON-NLS-1$
                        logRestoreWarning(backupEntity, NAME + "restoreStopped.failed.replace.to", restoreResult.getActualOutputPath()); //$NON-NLS-1$
                    } else if (restoreResult.isProblemUnknown()) {
                        logRestoreWarning(backupEntity, NAME + "restoreStopped.failed.unknown", restoreResult.getOutputPath()); //$NON-NLS-1$
                    } else if (restoreResult.isSkippingUnsupportedFile()) {
                    	logRestoreWarning(backupEntity, NAME + "restoreStopped.failed.skippingUnsupported", restoreResult.getOutputPath()); //$NON-NLS-1$
                    }
                }
            }
        }
    }

    /**
     * Splits the paths into selected and unselected. Exclusions are listed only when at least one
     * path is selected; with none selected, a single warning is written and nothing is listed.
     */
    void updateBackupPaths(PathSet backupPaths) {
        List<String> addList = new ArrayList<String>();
        List<String> removeList = new ArrayList<String>();

        // Each element returned by getAllPaths must be a Path, or the cast throws.
        for (Object element : backupPaths.getAllPaths()) {
            Path path = (Path) element;
            if (path.isSelected()) {
                addList.add(path.getSafePath());
            } else {
                removeList.add(path.getSafePath());
            }
        }

        if (!addList.isEmpty()) {
            HistoryLogger.info(NAME + "updateBackupPaths"); //$NON-NLS-1$
            for (String filename : addList) {
                HistoryLogger.info("! + " + filename); //$NON-NLS-1$
            }
            if (!removeList.isEmpty()) {
                HistoryLogger.info(NAME + "updateBackupPaths.exclude"); //$NON-NLS-1$
                for (String filename : removeList) {
                    HistoryLogger.info("! - " + filename); //$NON-NLS-1$
                }
            }
        } else {
            HistoryLogger.warning(NAME + "updateBackupPaths.none"); //$NON-NLS-1$
        }
    }

    // ************************************************************************************************************************************************
    // helper methods
    // ************************************************************************************************************************************************

    /*
     * CORRUPTION DETECTED TEXT
     */
    void corruptionDetected(IBackupEntity backupEntity, long timestamp, int numFilesRemoved, long numBadBlocks) {
        String computerName = getComputerName(backupEntity);
        String timeString = CPFormatter.getLongDateString(timestamp);
        String numFilesString = String.valueOf(numFilesRemoved);
        String numBadBlocksString = String.valueOf(numBadBlocks);

        if (backupEntity instanceof BackupClientV1) {
            Object[] args = new String[] { computerName, numFilesString, numBadBlocksString, timeString };
            HistoryLogger.warning(NAME + "corruptionDetected.target", args);
        } else {
            Object[] args = new String[] { computerName, numFilesString, numBadBlocksString };
            HistoryLogger.warning(NAME + "corruptionDetected.source", args);
        }
    }

    /*
     * GET COMPUTER, AND COMPUTER AND USER NAMES
     */
    private String getComputerName(IBackupEntity backupEntity) {
        final Computer computer = getComputer(backupEntity);
        return ((computer != null && computer.getName() != null) ? computer.getName() : ("" + backupEntity.getRemoteId()));
    }

    private Computer getComputer(IBackupEntity backupEntity) {
        final long uid = backupEntity.getRemoteId();
        final Computer computer = bc.getApp().getComputer(uid);
        return computer;
    }

    /**
     * Returns "<display name> - <computer name>", only the computer name when no User is found, or
     * an empty string when the Computer is unknown.
     */
    private String getUserAndComputerString(IBackupEntity backupEntity) {
        String result = ""; //$NON-NLS-1$

        Computer computer = getComputer(backupEntity);
        if (computer != null) {
            User user = bc.getApp().getUser(computer.getUserId());
            if (user != null) {
                result += user.getDisplayName() + " - "; //$NON-NLS-1$
            }
            result += computer.getName();
        }

        return result;
    }

    /**
     * There are four cases: client backup gives "to", client restore gives "from", and for other
     * entities backup gives "from" and restore gives "to".
     */
    private String direction(IBackupEntity backupEntity, boolean backup) {
        String to = HistoryLogger.getString("direction.to"); //$NON-NLS-1$
        String from = HistoryLogger.getString("direction.from"); //$NON-NLS-1$
        return (backupEntity instanceof BackupClientV1) ? (backup ? to : from) : (backup ? from : to);
    }

    void outOfSpace(IBackupEntity entity, OutOfSpaceStats oos) {
        final String computer = getComputerName(entity);
        // The reason text is derived from the out-of-space stats by OutOfSpaceReason and placed
        // after the computer name.
        final String reasonText = OutOfSpaceReason.getReasonText(oos);
        if (entity instanceof BackupClientV1) {
            HistoryLogger.warning(NAME + "outOfSpace.target", computer, reasonText);
        } else {
            HistoryLogger.warning(NAME + "outOfSpace.source", computer, reasonText);
        }

    }

    void backupNotReady(IBackupEntity entity, BackupNotReadyCode code) {
        final String computerName = getComputerName(entity);
        final String reason = getNotReadyMessage(code);
        if (entity instanceof BackupClientV1) {
            HistoryLogger.info(NAME + "notReady.target", computerName, reason);
        } else {
            HistoryLogger.info(NAME + "notReady.source", computerName, reason);
        }
    }

    /**
     * Looks up "BackupNotReadyCode.<code>" with any extra arguments and falls back to the code's
     * own text when no value exists.
     */
    private String getNotReadyMessage(BackupNotReadyCode code, Object... objects) {
        String value = HistoryLogger.getString(BackupNotReadyCode.class.getSimpleName() + "." + code.toString(), objects);
        if (!LangUtils.hasValue(value)) {
            value = code.toString();
        }
        return value;
    }

    /**
     * Logs only when the reduce state changed. A start is logged for non-client entities when
     * maintenance is running at STEP_1_PRUNE_FILES. A completion is logged for any entity when it
     * is no longer running, reduction has completed and the state is OFF.
     */
    void maintainArchive(IBackupEntity entity, ArchiveMaintenanceStats stats) {
        if (stats != null && stats.getReduceState() != null && stats.isReduceStateChanged()) {
            final String name = getUserAndComputerString(entity);
            final BackupArchiveProperties.ReduceState reduceState = stats.getReduceState();
            if (stats.isRunning() && reduceState == BackupArchiveProperties.ReduceState.STEP_1_PRUNE_FILES) {
                if (!(entity instanceof BackupClientV1)) {
                    HistoryLogger.info(NAME + "maintenanceStarted", name);
                }
            } else if (!stats.isRunning() && stats.isReductionCompleted() && reduceState == BackupArchiveProperties.ReduceState.OFF) {
                HistoryLogger.info(NAME + "maintenanceCompleted", name);
            }
        }
    }
}
