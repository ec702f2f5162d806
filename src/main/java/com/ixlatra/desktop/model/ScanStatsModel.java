/*
 * Keeps one ScanStatsModel per backup set id in a static synchronized map, created on demand by
 * getInstance or by ConfigListener as backup sets appear in the configuration. Each instance holds
 * the latest ScanStats accepted by setScanStats, which also updates a shared set of scanning ids
 * and calls notifyUpdate on both the instance and the shared collection model. Static queries copy
 * the map's values under its lock before working on them. init registers ConfigListener with
 * ConfigModel, so entries for removed backup sets are dropped and entries for new ones are added.
 */
package com.ixlatra.desktop.model;

import com.ixlatra.common.util.CPRule;
import com.ixlatra.desktop.interfaces.IModelObserver;
import com.renrilin.backup.config.BackupSetConfig;
import com.renrilin.backup.config.BackupSetsConfigMap;
import com.renrilin.backup.path.ScanPath;
import com.renrilin.backup.path.ScanStats;
import com.renrilin.backup.save.FileTodoStats;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ScanStatsModel extends Model implements IModelObserver {
    private static final Logger log = Logger.getLogger(ScanStatsModel.class.getName());

    public static class AllScanStatsModel extends Model {
    }

    public interface IAllScanStatsModelObserver extends IModelObserver {
        void handleModelUpdate(AllScanStatsModel model);
    }

    /**
     * Keyed by backup set id. The synchronized wrapper guards single calls only, so every compound
     * step here (get then put, iteration, copying values) locks the map itself.
     */
    private static final Map<Long, ScanStatsModel> backupSetScanStats = Collections.synchronizedMap(new HashMap<Long, ScanStatsModel>());

    /**
     * Gets notifyUpdate whenever a map entry is added or removed, or any instance accepts new
     * stats; its observers learn that something changed but not which set.
     */
    private static final AllScanStatsModel collectionModel = new AllScanStatsModel();

    /**
     * Ids whose last accepted ScanStats reported scanning; only setScanStats adds or removes ids,
     * and clear empties it.
     */
    private static final Set<Long> scanning = Collections.synchronizedSet(new HashSet<Long>());

    /**
     * Returns the shared live set rather than a copy, so callers see later changes and must lock
     * the set while iterating it.
     */
    public static Set<Long> getScanningBackupSets() {
        return scanning;
    }

    /**
     * This is a very weak way to know that something was updated but you don't know what backupSetIds exist...
     */
    public static void addCollectionObserver(IAllScanStatsModelObserver observer) {
        collectionModel.addObserver(observer);
    }

    /**
     * Returns true if anyone is currently scanning.
     */
    public static boolean isSystemScanning() {
        final HashSet<ScanStatsModel> stats;
        // The copy lets isScanning run on each model without holding the map lock; the answer
        // comes from each model's own stats, not from the scanning set.
        synchronized (backupSetScanStats) {
            stats = new HashSet<ScanStatsModel>(backupSetScanStats.values());
        }
        for (final ScanStatsModel ss : stats) {
            if (ss.isScanning()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Notification happens in finally, after the map lock is released, and only when a model was
     * created: the first call for id 7 creates it and notifies, a second call returns the same
     * model silently.
     */
    public static ScanStatsModel getInstance(long backupSetId) {
        boolean changed = false;
        try {
            synchronized (backupSetScanStats) {
                ScanStatsModel model = backupSetScanStats.get(backupSetId);
                if (model == null) {
                    model = new ScanStatsModel(backupSetId);
                    backupSetScanStats.put(backupSetId, model);
                    changed = true;
                }
                return model;
            }
        } finally {
            if (changed) {
                collectionModel.notifyUpdate();
            }
        }
    }

    /**
     * Only the scanning-id set is emptied; the map and each model's stats stay, so
     * isSystemScanning reads stats and can still return true.
     */
    public static void clear() {
        scanning.clear();
    }

    /**
     * Returns 0 when the map is empty or no ratio exceeds 0; with ratios 0.25 and 0.8 it returns
     * 0.8.
     */
    public static double getHighestCompletedRatio(final BackupStatsModel backupStats) {
        final HashSet<ScanStatsModel> stats;
        synchronized (backupSetScanStats) {
            stats = new HashSet<ScanStatsModel>(backupSetScanStats.values());
        }
        double max = 0;
        for (final ScanStatsModel ss : stats) {
            max = Math.max(max, ss.getCompletedRatio(backupStats));
        }
        return max;
    }

    // -------------------------------------------------------------------------

    private final long backupSetId;
    /**
     * Null until setScanStats accepts stats; the getters below then return 0 or null.
     */
    private ScanStats scanStats;

    /**
     * Package-private, so models are made through getInstance or ConfigListener.
     */
    ScanStatsModel(long backupSetId) {
        this.backupSetId = backupSetId;
    }

    public long getBackupSetId() {
        return backupSetId;
    }

    public void setScanStats(ScanStats stats) {
        // Null stats, stats without an id, or stats for another set are dropped with no
        // notification; a model for set 5 ignores stats for set 6.
        if (stats == null || stats.getBackupSetId() == null || !stats.getBackupSetId().equals(backupSetId)) {
            return;
        }

        // Stored before the scanning set and notifications change, so observers reading
        // getScanStats see the new value.
        this.scanStats = stats;

        if (scanStats.isScanning()) {
            scanning.add(scanStats.getBackupSetId());
        } else {
            scanning.remove(scanStats.getBackupSetId());
        }

        notifyUpdate();
        collectionModel.notifyUpdate(); //not sure if this is spamming the observers, but keep it here until proven otherwise.

        // if we're being assigned null, or if we're logging at finer we're going to
        // want to know when this changed...
        if (this.scanStats == null || log.isLoggable(Level.FINER)) {
            // Writes at CONFIG level although the check uses FINER.
            log();
        }
    }

    public ScanStats getScanStats() {
        return scanStats;
    }

    public boolean isEmpty() {
        return scanStats == null;
    }

    public boolean isScanning() {
        return scanStats != null && scanStats.isScanning();
    }

    public boolean isCheckingForDeletes() {
        return scanStats != null && scanStats.isCheckingForDeletes();
    }

    public long getTotalSize() {
        return scanStats != null ? scanStats.getTotalSize() : 0;
    }

    public long getCompletedSize(BackupStatsModel backupStats) {
        return CPRule.getBackupCompletedSize(scanStats, getFileTodoStats(backupStats));
    }

    public long getCompletedFiles(BackupStatsModel backupStats) {
        return CPRule.getBackupCompletedFiles(scanStats, getFileTodoStats(backupStats));
    }

    public double getCompletedRatio(BackupStatsModel backupStats) {
        return CPRule.getBackupCompletedRatio(scanStats, getFileTodoStats(backupStats));
    }

    private FileTodoStats getFileTodoStats(BackupStatsModel backupStats) {
        if (backupStats != null) {
            return backupStats.getFileTodoStats(backupSetId);
        }
        return null;
    }

    public long getRemainingFilesToBackup(BackupStatsModel backupStats, boolean includeScheduled) {
        // Read once so one snapshot is used even if setScanStats replaces the field from another
        // thread.
        final ScanStats ss = this.scanStats; // local copy of scanStats
        final long remaining = CPRule.getRemainingFilesToBackup(ss, getFileTodoStats(backupStats), includeScheduled);
        return remaining;
    }

    public int getTotalFiles() {
        return scanStats != null ? scanStats.getTotalFiles() : 0;
    }

    public long getLastCompletedScanDate() {
        return scanStats != null ? scanStats.getLastCompletedScanDate() : 0;
    }

    public ScanPath getCurScanPath() {
        return scanStats != null ? scanStats.getCurScanPath() : null;
    }

    public ScanPath getScanPath(String safePath) {
        return scanStats != null ? scanStats.getScanPath(safePath) : null;
    }

    public void log() {
        String cls = this.getClass().getSimpleName();
        log.config(cls + ".scanStats=" + scanStats);
    }

    /*
     * Keeps the per-backup-set stats models in step with the configured backup sets.
     */
    public static class ConfigListener implements IModelObserver {

        /**
         * Ids missing from the configuration are collected first and removed afterwards, since
         * removing while iterating keySet would throw ConcurrentModificationException. Removed
         * models lose all observers. With map ids {1,2} and configured sets {2,3}, id 1 is
         * removed, id 3 is added, and one notification follows after the lock is released; finally
         * announces earlier changes even if a later step throws.
         */
        public void handleModelUpdate(ConfigModel model) {

            boolean changed = false;
            try {
                BackupSetsConfigMap sets = model.getConfig().serviceBackup.backup.backupSets;

                synchronized (backupSetScanStats) {
                    //Remove observers and information for old backupSets.
                    Set<Long> removals = new HashSet<Long>();
                    for (Long id : backupSetScanStats.keySet()) {
                        BackupSetConfig set = sets.get(id);
                        if (set == null) {
                            removals.add(id);
                        }
                    }
                    for (Long id : removals) {
                        ScanStatsModel set = backupSetScanStats.remove(id);
                        set.removeAllObservers();
                        changed = true;
                    }

                    //Make sure all new backupsets get their stats too.
                    for (Long id : sets.keySet()) {
                        ScanStatsModel set = backupSetScanStats.get(id);
                        if (set == null) {
                            set = new ScanStatsModel(id);
                            backupSetScanStats.put(id, set);
                            changed = true;
                        }
                    }
                }
            } finally {
                if (changed) {
                    collectionModel.notifyUpdate();
                }
            }
        }

    }

    /**
     * Each call adds another listener, so call it once.
     */
    public static void init() {
        //listen to backupSet config changes and add/remove from backupSetScanStats as appropriate.
        ConfigModel.getInstance().addObserver(new ConfigListener());
    }
}
