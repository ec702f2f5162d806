/*
 * Value object of two guids, where equality, hash and string form all use both, in
 * source-then-target order.
 */
package com.renrilin.backup;

import java.io.Serializable;

/**
 * Identifies a backup archive by its pair: the source computer's guid and the target's. Its string form
 * "source>target" is the id pair used in logs and as a key.
 */
public final class BackupId implements Serializable {

    private static final long serialVersionUID = 1L;

    private final long sourceGuid;
    private final long targetGuid;

    public BackupId(long sourceGuid, long targetGuid) {
        this.sourceGuid = sourceGuid;
        this.targetGuid = targetGuid;
    }

    public static String getIdPair(long sourceGuid, long targetGuid) {
        // getIdPair(12, 34) gives "12>34", and it can be called without an instance.
        return sourceGuid + ">" + targetGuid;
    }

    public long getSourceGuid() {
        return sourceGuid;
    }

    public long getTargetGuid() {
        return targetGuid;
    }

    @Override
    public boolean equals(Object o) {
        // Order matters: (1, 2) and (2, 1) are different ids.
        return o instanceof BackupId && ((BackupId) o).sourceGuid == sourceGuid
                && ((BackupId) o).targetGuid == targetGuid;
    }

    @Override
    public int hashCode() {
        // For small guids Long.hashCode is the value itself, so (1, 2) hashes to 1*31+2 = 33 and
        // (2, 1) hashes to 63.
        return Long.hashCode(sourceGuid) * 31 + Long.hashCode(targetGuid);
    }

    @Override
    public String toString() {
        return getIdPair(sourceGuid, targetGuid);
    }
}
