package com.renrilin.backup.selector;

import com.renrilin.backup.config.BackupSetConfig;
import com.renrilin.backup.save.FileTodoStats;

import java.util.ArrayList;
import java.util.List;

/**
 * A backup set with the target sets of its connected destinations, for one selection pass: which destinations are
 * done, and which have work left and may back up now (the selector's availability and run-window checks).
 */
class BackupSet implements IBackupSet<TargetSet> {

    private final BackupSelector selector;
    private final BackupSetConfig config;
    private final List<TargetSet> targetSets = new ArrayList<>();

    BackupSet(BackupSelector selector, BackupSetConfig config) {
        this.selector = selector;
        this.config = config;
    }

    void add(TargetSet targetSet) {
        targetSets.add(targetSet);
    }

    @Override
    public int getNumberOfCompletedDestinations() {
        int completed = 0;
        for (TargetSet targetSet : targetSets) {
            if (!hasWork(targetSet.getFileTodoStats())) {
                completed++;
            }
        }
        return completed;
    }

    @Override
    public ArrayList<TargetSet> getAvailableIncompleteTargetSets(StringBuilder log) {
        ArrayList<TargetSet> available = new ArrayList<>();
        for (TargetSet targetSet : targetSets) {
            if (hasWork(targetSet.getFileTodoStats())
                    && selector.isAvailableForBackup(targetSet.getBackupTarget(), log)
                    && selector.isOkToRecommendForBackup(targetSet, log)) {
                available.add(targetSet);
            }
        }
        return available;
    }

    private static boolean hasWork(FileTodoStats stats) {
        return stats.getNumRemainingFilesToBackup() > 0 || stats.isFileUpdateActivity();
    }

    @Override
    public String toString() {
        return "BackupSet[id=" + config.getId() + ", name=" + config.getName() + ", targetSets=" + targetSets + "]";
    }
}
