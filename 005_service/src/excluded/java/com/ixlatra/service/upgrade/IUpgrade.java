package com.ixlatra.service.upgrade;

import com.ixlatra.service.CrashPlanService;

public interface IUpgrade {
    /**
     * Check if this upgrade has already been applied.
     *
     * @return true if the upgrade has already been applied.
     */
    boolean isAlreadyApplied(CrashPlanService csp);

    /**
     * Run the upgrade.
     */
    void run(CrashPlanService csp);
}
