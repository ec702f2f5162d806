/*
 * Holds a path pattern list and answers whether a path matches it. The list comes either
 * ready-made or parsed from JSON through a security plan setting.
 */
package com.renrilin.detect;

import com.renrilin.security.plan.SecurityPlanConstants;
import com.renrilin.setting.SettingsValidationException;
import com.renrilin.utils.OsPatternList;

public class DetectionMonitoringExclusions
{
    protected final OsPatternList exclusions;

    public DetectionMonitoringExclusions(OsPatternList exclusions)
    {
        // The list is stored as given, so a null list makes isPathExcluded throw.
        this.exclusions = exclusions;
    }
    
    public DetectionMonitoringExclusions(String excludedPathsJson)
    {
        OsPatternList parsed = null;
        try
        {
            parsed = SecurityPlanConstants.ORG_SECURITYTOOLS_DETECTION_MONITORING_EXCLUSIONS.getValue(excludedPathsJson);
        } catch(SettingsValidationException e)
        {
            // just ignore and use the empty list
        }
        
        // A validation failure or a null parse result falls back to an empty OsPatternList.
        this.exclusions = parsed != null ? parsed : new OsPatternList();
    }

    public boolean isPathExcluded(String path)
    {
        boolean excluded = this.exclusions.match(path);
        return excluded;
    }
    
    @Override
    public String toString()
    {
        return "DetectionMonitoringExclusions [exclusions=" + exclusions + "]";
    }
}
