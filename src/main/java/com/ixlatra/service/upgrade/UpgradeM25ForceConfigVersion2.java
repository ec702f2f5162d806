/*
 * Sets the service config version to 2 and saves when the recorded peer lastKnownVersion is at or
 * below the cutoff. The check ignores the config's current version, so run can rewrite a config
 * that is already at 2.
 */
package com.ixlatra.service.upgrade;

import com.ixlatra.common.config.ServiceConfig;
import com.ixlatra.service.CPService;

import java.util.logging.Logger;

/**
 * Forces the ServiceConfig version to 2 when the last known peer version is not newer than 1296150374530.
 */

public class UpgradeM25ForceConfigVersion2 implements IUpgrade {
    private static final Logger log = Logger.getLogger(UpgradeM25ForceConfigVersion2.class.getName());
    private static final String NAME = UpgradeM25ForceConfigVersion2.class.getSimpleName();

    @Override
    public boolean isAlreadyApplied(CPService app) {
        ServiceConfig config = app.getConfig();

        // only needed if the last known version is not newer than the cutoff version
        Long lastKnownVersion = config.servicePeer.lastKnownVersion.getValue();
        // A null value, or anything above 1296150374530, counts as applied. A value equal to the
        // cutoff still triggers run.
        boolean applied = lastKnownVersion == null || lastKnownVersion > 1296150374530L;

        log.info(NAME + ".isAlreadyApplied - applied=" + applied);
        return applied;
    }

    @Override
    public void run(CPService app) {
        log.info("Applying " + NAME);
        ServiceConfig config = app.getConfig();
        // This is read before the save, so the log shows it next to the configDateMs value read
        // after save(true).
        Long configDateBefore = config.configDateMs.getValue();
        config.setVersion(2L);
        config.save(true);
        log.info("ServiceConfig ensure we are on version 2 - config.configDateMs=" + config.configDateMs + ", configDateBefore="+ configDateBefore);
    }
}
