/*
 * Holds the current licence and answers feature checks against it; setLicense replaces the licence
 * as a whole.
 */
package com.renrilin.licensedfeature;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.ixlatra.common.license.CPLicense;
import com.renrilin.auth.ILicense;

/**
 * Says whether the service's licence grants a feature. The licence is the unpaid one (no permissions) until the
 * service hands it the licence it holds (at its start and at each change, when it also posts
 * LicensedFeaturesUpdatedServiceEvent).
 */
@Singleton
public class LicensedFeatureService {

    /**
     * Volatile, so a licence set by one thread is seen by checks on others; it starts as a new
     * CPLicense.
     */
    private volatile ILicense license = new CPLicense();

    @Inject
    public LicensedFeatureService() {
    }

    public void setLicense(ILicense license) {
        this.license = license;
    }

    public boolean isLicensed(LicensedFeature feature) {
        // Reads the field once per call, so each check uses a single licence even while setLicense
        // runs.
        return license.isAuthorized(feature);
    }
}
