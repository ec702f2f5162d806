/*
 * Clears the transport public key stored for the authority computer and marks it as requestable
 * again, then saves the service model. It applies only to business orgs whose model does not carry
 * this class's upgrade flag, and it never asks for a restart.
 */
package com.ixlatra.service.upgrade;

import com.ixlatra.common.Computer;
import com.ixlatra.common.config.ServiceConfig;
import com.ixlatra.service.model.ServiceModel;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

import javax.inject.Inject;

public class RemoveAuthorityTransportKeyUpgrade implements IUpgrade {

    private static final boolean DONT_RESTART = false;

    /**
     * The upgrade flag is looked up by the class's simple name.
     */
    private static final String NAME = RemoveAuthorityTransportKeyUpgrade.class.getSimpleName();
    private static final Logger log = LoggerFactory.getLogger(RemoveAuthorityTransportKeyUpgrade.class);

    @Inject
    private ServiceConfig config;

    @Inject
    private ServiceModel serviceModel;

    /**
     * Applied when the upgrade flag is already set or the org is not a business org.
     */
    @Override
    public boolean isAlreadyApplied() {
        boolean upgradeFlagExists = serviceModel.isUpgradeFlag(NAME);
        final boolean applied = upgradeFlagExists ||
            !config.orgType.isBusiness();
        log.info("isAlreadyApplied - applied={}, upgradeFlagExists={}, orgType={}",
            applied, upgradeFlagExists, config.orgType);
        return applied;
    }

    @Override
    public boolean run() {

        // Setting the key to null while enabling requestable leaves the model in a state where the
        // key can be requested anew; save persists both changes.
        Computer authority = serviceModel.getSocial().getCPC();
        authority.setTransportPublicKey(null);
        authority.setTransportPublicKeyRequestable(true);
        serviceModel.save();

        log.info("DONE Applying. Stripped transport key from authority.");
        return DONT_RESTART;
    }
}
