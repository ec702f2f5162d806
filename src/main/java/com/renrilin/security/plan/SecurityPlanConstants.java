/*
 * Holds the settings the organization sets for its security plans. The one here is the pattern
 * list of paths excluded from detection monitoring, looked up by its setting name.
 */
package com.renrilin.security.plan;

import com.renrilin.setting.PatternListSetting;

/**
 * Settings of the security plans that the organization sets.
 */
public final class SecurityPlanConstants {

    /** Paths that detection monitoring leaves alone, as per-OS pattern JSON. */
    public static final PatternListSetting ORG_SECURITYTOOLS_DETECTION_MONITORING_EXCLUSIONS =
            new PatternListSetting("org.securitytools.detection.monitoring.exclusions");

    private SecurityPlanConstants() {
    }
}
