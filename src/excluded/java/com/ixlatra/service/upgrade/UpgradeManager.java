/*
 * Applies a fixed, ordered set of local IUpgrade steps, each created by a Guice injector built
 * from the caller's module. Upgrades that report themselves as already applied are skipped, a
 * failing upgrade is logged and the rest still run, and any upgrade asking for a restart makes run
 * return true. The service config is compared before and after and saved only when its date or
 * version changed.
 */
package com.ixlatra.service.upgrade;

import com.ixlatra.common.config.ServiceConfig;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.service.c2b.C2bUpdateAuthorityFallbacksUpgrade;
import com.renrilin.service.c2b.C2bUpdateAuthorityInConfigUpgrade;
import com.renrilin.service.c2b.C2bUpdateNetworkUpgrade;
import com.renrilin.service.dscp.UpgradeRetainPreferIP4;
import com.renrilin.service.maxheapmemory.UpgradeRetainMemoryMaxHeap;
import com.google.common.collect.ImmutableList;
import com.google.inject.AbstractModule;
import com.google.inject.Guice;
import com.google.inject.Injector;

import java.util.Objects;

public class UpgradeManager {
    private static final Logger log = LoggerFactory.getLogger(UpgradeManager.class);

    /**
     * Reordering this list changes the order in which the upgrades touch the same config and
     * storage.
     */
    private ImmutableList<Class<? extends IUpgrade>> register() {
        // Upgrades run in list order, top to bottom.
        ImmutableList.Builder<Class<? extends IUpgrade>> upgrades = ImmutableList.builder();

        upgrades.add(UpgradeRetainPreferIP4.class);
        upgrades.add(UpgradeRetainMemoryMaxHeap.class);
        upgrades.add(UpgradeRemoveIPv4Property.class);
        upgrades.add(Upgrade42Hashes.class);
        upgrades.add(UpgradeRemoveSecurityToolsBeta.class);
        upgrades.add(UpgradeResetReplaceDeviceModel.class);

        upgrades.add(UpgradeMoveDataKeysIntoAuthStorage.class);
        upgrades.add(UpgradeAuthorizedAndUniversalStorageToEncryptedStorage.class);

        upgrades.add(RemoveAuthorityTransportKeyUpgrade.class);

        upgrades.add(C2bUpdateAuthorityInConfigUpgrade.class);
        upgrades.add(C2bUpdateAuthorityFallbacksUpgrade.class);
        upgrades.add(C2bUpdateNetworkUpgrade.class);

        return upgrades.build();
    }

    public boolean run(AbstractModule guiceModule) {
        log.debug("Running UpgradeManager...");
        // A new injector is created on each run, so each upgrade class is resolved through this
        // module's bindings.
        final Injector injector = Guice.createInjector(guiceModule);

        final ServiceConfig conf = injector.getInstance(ServiceConfig.class);
        // The date and version are captured before any upgrade runs, so the comparison below sees
        // the combined effect of all of them.
        final Long origConfigDateMs = conf.configDateMs.getValue();
        final long origConfigVersion = conf.getVersion();

        final ImmutableList<Class<? extends IUpgrade>> upgrades = register();
        final boolean restart = runUpgrades(upgrades, injector);

        final Long newConfigDateMs = conf.configDateMs.getValue();
        final long newVersion = conf.getVersion();

        // Only save if the config really changed
        if (!Objects.equals(origConfigDateMs, newConfigDateMs) || origConfigVersion != newVersion) {
            // The config is written once at the end, and only when one of these two values
            // differs; changes that move neither are not saved here.
            conf.save(true);
        }

        return restart;
    }

    /**
     * @return if any of the upgrades requested a restart
     */
    private boolean runUpgrades(ImmutableList<Class<? extends IUpgrade>> upgrades, Injector injector) {
        boolean restart = false;

        for (Class<? extends IUpgrade> upgradeClass : upgrades) {
            // Each upgrade is obtained from the injector, so its @Inject fields are filled before
            // isAlreadyApplied or run is called.
            final IUpgrade upgrade = injector.getInstance(upgradeClass);
            if (isAlreadyApplied(upgrade)) {
                log.info("SKIP upgrade {} - already applied", upgradeClass);
                continue;
            }

            try {
                log.info("APPLY upgrade {}", upgradeClass);
                final boolean upgradeRestart = upgrade.run();
                log.info("Finished applying {}{}", upgradeClass, upgradeRestart ? " (restart)" : "");
                // A thrown upgrade contributes no restart request, but the loop continues with the
                // next one.
                restart |= upgradeRestart;
            } catch (Throwable e) {
                log.warn("Problem running upgrade {}", upgradeClass, e);
            }
        }

        return restart;
    }

    /**
     * Wraps the upgrade's own check so that a throwing check counts as applied and the upgrade is
     * skipped.
     */
    private boolean isAlreadyApplied(IUpgrade u) {
        try {
            return u.isAlreadyApplied();
        } catch (Throwable e) {
            log.warn("Problem checking if upgrade was already applied, u={}", u, e);
            // return true -> skip upgrade in this case, we don't want to have upgrades run more
            // times than expected
            return true;
        }
    }

}
