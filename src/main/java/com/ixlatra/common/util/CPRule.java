package com.ixlatra.common.util;

/**
 * The product's rules on backup state.
 */
public final class CPRule {

    private CPRule() {
    }

    /**
     * How long ago a backup last completed, as the user is warned of it.
     */
    public enum BackupStatus {
        SAFE, WARNING, SEVERE
    }

    /**
     * A transfer rate is worth showing when it is a positive number of bytes a second.
     */
    public static boolean isRateValid(double rate) {
        return rate > 0 && !Double.isNaN(rate) && !Double.isInfinite(rate);
    }
}
