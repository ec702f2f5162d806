/*
 * Carries the reason a destination ran out of space, fixed at construction, and an allotted
 * capacity set afterwards. isAuthorityDrivenQuota lets callers tell the quota case apart from the
 * other reasons.
 */
package com.renrilin.backup.manifest;

import java.io.Serializable;

/**
 * Why a destination is out of space for an archive, and the capacity allotted to it when that was the limit.
 */
public class OutOfSpaceStats implements Serializable {

    private static final long serialVersionUID = 1L;

    public enum OutOfSpaceReason {
        FREE_SPACE_LIMIT_REACHED,
        ALLOTTED_CAPACITY_REACHED,
        INSUFFICIENT_COMPACT_SPACE,
        DATA_FILE_TOO_LARGE,
        /** A quota set by the authority: it holds until the authority lifts it. */
        QUOTA_REACHED
    }

    private final OutOfSpaceReason reason;
    /**
     * Not final, and 0 until setAllotted runs. The class does not check that it is set only when
     * the reason is ALLOTTED_CAPACITY_REACHED.
     */
    private long allotted;

    public OutOfSpaceStats(OutOfSpaceReason reason) {
        this.reason = reason;
    }

    public OutOfSpaceReason getReason() {
        return reason;
    }

    public void setAllotted(long allotted) {
        this.allotted = allotted;
    }

    /**
     * @return true when the space limit is the authority's quota
     */
    public boolean isAuthorityDrivenQuota() {
        // Only QUOTA_REACHED counts; the other four reasons all return false.
        return reason == OutOfSpaceReason.QUOTA_REACHED;
    }

    @Override
    public String toString() {
        return "OutOfSpaceStats[reason=" + reason + ", allotted=" + allotted + "]";
    }
}
