/*
 * Bundles the service instance and an IProtectData into one object whose two fields are fixed by
 * the constructor.
 */
package com.ixlatra.service.upgrade;

import com.ixlatra.service.CPService;
import com.renrilin.crypto.IProtectData;

/**
 * The storage of the Guice-built upgrades (UpgradeModule provides it): the service and the protection of its stored
 * values, which the upgrades that move stored values use.
 */
public class UpgradeStorageProvider {

    /**
     * Final, so each provider stays bound to the one service it was built with.
     */
    private final CPService app;
    private final IProtectData protectData;

    public UpgradeStorageProvider(CPService app, IProtectData protectData) {
        this.app = app;
        this.protectData = protectData;
    }
}
