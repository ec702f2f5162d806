/*
 * Upgrade step that empties the authority fallbacks stored in the service model and saves the
 * model. It reports itself as not yet applied only when the inherited isConsumer2Business() check
 * is true.
 */
package com.renrilin.service.c2b;

import com.ixlatra.service.model.ServiceModel;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

import javax.inject.Inject;

public class C2bUpdateAuthorityFallbacksUpgrade extends C2bUpgrade {

    private static final Logger log = LoggerFactory.getLogger(C2bUpdateAuthorityFallbacksUpgrade.class, "C2B:: ");

    @Inject
    private ServiceModel serviceModel;

    @Override
    public boolean isAlreadyApplied() {
        boolean applied = true;

        if (isConsumer2Business()) {
            log.debug("This is a consumer to business upgrade (C2B).");
            applied = false;
        }

        log.info("isAlreadyApplied - applied={}", applied);
        return applied;
    }

    /**
     * Always remove the authority fallbacks.
     */
    @Override
    public boolean run() {
        // Clearing does not depend on the list's contents, and save() persists the emptied list.
        serviceModel.getFallbacks().clear();
        serviceModel.save();
        log.info("Cleared authority fallbacks.");

        return false;
    }
}
