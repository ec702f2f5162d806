package com.renrilin.backup.selector;

import com.renrilin.backup.BackupClientV1;
import com.renrilin.backup.save.BackupClientStats;
import com.renrilin.backup.save.FileTodoStats;

import java.util.Objects;

/**
 * One backup set backed up to one destination (its backup client): what the selector picks and starts.
 */
public class TargetSet implements ISelectableTargetSet<TargetSet> {

    private final BackupClientV1 target;
    private final Long backupSetId;

    public TargetSet(BackupClientV1 target, Long backupSetId) {
        this.target = target;
        this.backupSetId = backupSetId;
    }

    public BackupClientV1 getBackupTarget() {
        return target;
    }

    public Long getBackupSetId() {
        return backupSetId;
    }

    public BackupClientStats getTargetStats() {
        return target.getStats();
    }

    public FileTodoStats getFileTodoStats() {
        // Looks up the stats on every call instead of keeping them, so the values are always
        // current.
        return target.getStats().getFileTodoStats(backupSetId);
    }

    @Override
    public int getNumRemainingFilesToBackup() {
        return getFileTodoStats().getNumRemainingFilesToBackup();
    }

    @Override
    public int compareDistance(TargetSet other) {
        // Hands the comparison to the backup clients, so the order is whatever the client defines.
        return target.compareDistance(other.target);
    }

    @Override
    public String toId() {
        return target.getTargetId() + "/" + backupSetId;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof TargetSet)) {
            return false;
        }
        TargetSet other = (TargetSet) o;
        // Uses the target id and the backup set id, the same fields as hashCode, so equal sets
        // have equal hashes.
        return target.getTargetId() == other.target.getTargetId() && Objects.equals(backupSetId, other.backupSetId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(target.getTargetId(), backupSetId);
    }

    @Override
    public String toString() {
        // Calls getFileTodoStats, so printing reads the client's current stats.
        return "TargetSet[" + toId() + ", " + getFileTodoStats() + "]";
    }
}
