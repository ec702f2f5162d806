/*
 * Holds an immutable source and target guid pair with value equality, so it can serve as a set
 * element or map key.
 */
package com.ixlatra.common;

import java.io.Serializable;

/**
 * One use of a computer as a backup target: the source computer backs up to the target computer.
 */
public class TargetComputerUsage implements Serializable {

    private static final long serialVersionUID = 7668227227302566334L;

    private final long sourceGuid;
    private final long targetGuid;

    public TargetComputerUsage(long sourceGuid, long targetGuid) {
        this.sourceGuid = sourceGuid;
        this.targetGuid = targetGuid;
    }

    public long getSourceGuid() {
        return this.sourceGuid;
    }

    public long getTargetGuid() {
        return this.targetGuid;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof TargetComputerUsage && ((TargetComputerUsage) o).sourceGuid == this.sourceGuid
                && ((TargetComputerUsage) o).targetGuid == this.targetGuid;
    }

    @Override
    public int hashCode() {
        // Direction matters here as in equals: (1, 2) hashes to 1 × 31 + 2 = 33, while (2, 1)
        // hashes to 2 × 31 + 1 = 63.
        return Long.hashCode(this.sourceGuid) * 31 + Long.hashCode(this.targetGuid);
    }

    @Override
    public String toString() {
        return "TargetComputerUsage[ sourceGuid=" + this.sourceGuid + ", targetGuid=" + this.targetGuid + " ]";
    }
}
