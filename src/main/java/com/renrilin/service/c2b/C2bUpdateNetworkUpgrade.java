/*
 * Upgrade step that rewrites the authority computer in the service model's social network to a
 * fixed host. It changes the primary address first, then the public address, and saves the model
 * once both are done. It reports itself as not yet applied only when the inherited
 * isConsumer2Business() check is true.
 */
package com.renrilin.service.c2b;

import com.ixlatra.common.Computer;
import com.ixlatra.service.model.ServiceModel;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.google.common.net.HostAndPort;

import javax.inject.Inject;

import org.apache.commons.lang.StringUtils;

public class C2bUpdateNetworkUpgrade extends C2bUpgrade {

    private static final Logger log = LoggerFactory.getLogger(C2bUpdateNetworkUpgrade.class, "C2B:: ");

    @Inject
    private ServiceModel serviceModel;

    @Override
    public boolean isAlreadyApplied() {
        boolean applied = true;

        if (isConsumer2Business()) {
            log.debug("This is a consumer to business upgrade (C2B), now check if authority in network has a consumer host.");
            applied = false;
        }

        log.info("isAlreadyApplied - applied={}", applied);
        return applied;
    }

    @Override
    public boolean run() {
        Computer authority = serviceModel.getSocial().getCPC();
        migratePrimary(authority);
        migrateSecondary(authority);
        // A single save after both migrations persists the two address changes together.
        serviceModel.save();
        log.info("DONE Applying.");

        return false;
    }

    private void migratePrimary(Computer authority) {
        String priorAddress = authority.getAddress();
        authority.setAddress("central.authority.example");
        log.info("Updated authority host from {} to {}.", priorAddress, authority.getAddress());
    }

    private void migrateSecondary(Computer authority) {
        // A null or blank public address is left untouched, and only a set one is rewritten.
        if (StringUtils.isBlank(authority.getPublicAddress())) {
            return;
        }

        // The port is only read when present, because HostAndPort.getPort() throws
        // IllegalStateException when none is present.
        HostAndPort before = HostAndPort.fromString(authority.getPublicAddress());
        // Keeps any port from the old public address. For example, a prior value of host:8443
        // becomes the fixed host with port 8443, while a bare host becomes the fixed host alone.
        HostAndPort after = before.hasPort()
                ? HostAndPort.fromParts("central.authority.example", before.getPort())
                : HostAndPort.fromString("central.authority.example");

        authority.setPublicAddress(after.toString());
        log.info("Updated authority secondary/public host from {} to {}.", before, after);
    }

}
