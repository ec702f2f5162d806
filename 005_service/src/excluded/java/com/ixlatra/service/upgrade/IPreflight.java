package com.ixlatra.service.upgrade;

import com.ixlatra.service.CrashPlanService;

public interface IPreflight {

    void execute(CrashPlanService csp);

}
