/*
 * Base of upgrades that recognize a computer in a business org whose stored authority address is
 * not yet at the business authority host. Subclasses use isConsumer2Business as the condition for
 * applying.
 */
package com.renrilin.service.c2b;

import com.ixlatra.common.Computer;
import com.ixlatra.common.config.ServiceConfig;
import com.ixlatra.service.model.ServiceModel;
import com.ixlatra.service.upgrade.IUpgrade;
import com.google.common.net.HostAndPort;

import javax.inject.Inject;

/**
 * The base of the consumer-to-business (C2B) upgrades, which move a computer whose user joined a business org to the
 * business authority: they apply while the user's org is a business org and the stored authority computer is not yet
 * at the business authority host (C2bUpdateNetworkUpgrade, the last of them, moves it there).
 */
public abstract class C2bUpgrade implements IUpgrade {

    static final String BUSINESS_AUTHORITY_HOST = "central.authority.example";

    @Inject
    private ServiceConfig c2bConfig;

    @Inject
    private ServiceModel c2bModel;

    /**
     * False for an org that is not a business org. Otherwise it is true only when the authority
     * computer and its address both exist and the address's host differs from the constant.
     * HostAndPort drops the port, so "h:p" compares as "h", and an address it cannot parse throws
     * IllegalArgumentException.
     */
    protected boolean isConsumer2Business() {
        if (!c2bConfig.orgType.isBusiness()) {
            return false;
        }
        final Computer authority = c2bModel.getSocial().getCPC();
        return authority != null && authority.getAddress() != null
                && !BUSINESS_AUTHORITY_HOST.equals(HostAndPort.fromString(authority.getAddress()).getHost());
    }
}
