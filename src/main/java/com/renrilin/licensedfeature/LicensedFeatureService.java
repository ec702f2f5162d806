package com.renrilin.licensedfeature;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.ixlatra.common.license.CPLicense;

/**
 * Says whether the service's licence grants a feature. The licence is the unpaid one (no permissions) until the
 * authority's licence reaches the service.
 */
@Singleton
public class LicensedFeatureService {

    private final CPLicense license = new CPLicense();

    @Inject
    public LicensedFeatureService() {
    }

    public boolean isLicensed(LicensedFeature feature) {
        return license.isAuthorized(feature);
    }
}
