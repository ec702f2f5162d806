package com.ixlatra.service.upgrade;

import com.ixlatra.service.CPService;

public interface IUpgrade {
    /**
     * Check if this upgrade has already been applied.
     *
     * @return true if the upgrade has already been applied.
     */
    boolean isAlreadyApplied(CPService csp);

    /**
     * Run the upgrade.
     */
    void run(CPService csp);
}
