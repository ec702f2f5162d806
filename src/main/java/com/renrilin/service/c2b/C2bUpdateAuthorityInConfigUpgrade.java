/*
 * Upgrade step that points the configured service-peer authority at a fixed host and saves the
 * configuration. It reports itself as not yet applied only when the inherited
 * isConsumer2Business() check is true.
 */
package com.renrilin.service.c2b;

import com.ixlatra.common.config.ServiceConfig;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

import javax.inject.Inject;

public class C2bUpdateAuthorityInConfigUpgrade extends C2bUpgrade {

    private static final Logger log = LoggerFactory.getLogger(C2bUpdateAuthorityInConfigUpgrade.class, "C2B:: ");

    @Inject
    private ServiceConfig config;

    @Override
    public boolean isAlreadyApplied() {
        boolean applied = true;

        if (isConsumer2Business()) {
            applied = false;
        }

        log.info("isAlreadyApplied - applied={}", applied);
        return applied;
    }

    @Override
    public boolean run() {
        // Only the address of the existing authority value changes; its other fields are left as
        // they are.
        config.servicePeer.authority.getValue().setAddress("central.authority.example");
        config.save(true);
        log.info("Set config authority to {}.", "central.authority.example");

        return false;
    }
}
