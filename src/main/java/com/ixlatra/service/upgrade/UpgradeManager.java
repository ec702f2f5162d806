/*
 * Runs two families of one-time upgrades against the service. The static run(CPService) path
 * instantiates a fixed list and runs each upgrade only if its isAlreadyApplied returns false. The
 * instance run(AbstractModule) path has Guice build each listed upgrade class, runs them the same
 * way, ORs together their restart requests, and saves the config only if its date or version
 * changed. In both paths an exception from one upgrade is logged and the loop moves on to the
 * next.
 */
package com.ixlatra.service.upgrade;

import com.ixlatra.common.config.ServiceConfig;
import com.ixlatra.service.CPService;
import com.renrilin.service.c2b.C2bUpdateAuthorityFallbacksUpgrade;
import com.renrilin.service.c2b.C2bUpdateAuthorityInConfigUpgrade;
import com.renrilin.service.c2b.C2bUpdateNetworkUpgrade;
import com.renrilin.service.maxheapmemory.UpgradeRetainMemoryMaxHeap;
import com.google.common.collect.ImmutableList;
import com.google.inject.AbstractModule;
import com.google.inject.Guice;
import com.google.inject.Injector;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

public class UpgradeManager {

    private static final Logger log = Logger.getLogger(UpgradeManager.class.getName());

    /**
     * Filled by register on each call to the static run; the order in which register adds upgrades
     * is the order in which they run.
     */
    private static List<IUpgrade> upgrades = new ArrayList<IUpgrade>();

    private static void register() {
        upgrades.add(new UpgradeM25MacSkin());
        upgrades.add(new UpgradeM25ConfigDate());
        upgrades.add(new UpgradeM25Excludes());
        upgrades.add(new UpgradeM25NoCompressionRule());
        upgrades.add(new UpgradeM25License());
        upgrades.add(new UpgradeM25ForceConfigVersion2());
        upgrades.add(new UpgradeM25AutoWanMax());
        upgrades.add(new UpgradeM25Excludes2());
    }

    public static void run(CPService app) {
        if (log.isLoggable(Level.FINE)) {
            log.fine("Running UpgradeManager...");
        }
        register();
        for (IUpgrade u : upgrades) {
            if (!isAlreadyApplied(u, app)) {
                run(u, app);
            }
        }
    }

    private static boolean isAlreadyApplied(IUpgrade u, CPService app) {
        try {
            return u.isAlreadyApplied(app);
        } catch (Throwable e) {
            log.log(Level.WARNING, e.getMessage(), e);
        }
        // A check that throws is treated as applied, so a failing check skips the upgrade rather
        // than risking running it.
        return true;
    }

    private static void run(IUpgrade u, CPService app) {
        try {
            u.run(app);
        } catch (Throwable e) {
            log.log(Level.WARNING, e.getMessage(), e);
        }
    }

    /**
     * The upgrades that Guice builds from the service's UpgradeModule (their members injected). Upgrades run in list
     * order, top to bottom.
     */
    private ImmutableList<Class<? extends IUpgrade>> registerInjected() {
        ImmutableList.Builder<Class<? extends IUpgrade>> upgrades = ImmutableList.builder();

        upgrades.add(UpgradeRetainMemoryMaxHeap.class);

        upgrades.add(RemoveAuthorityTransportKeyUpgrade.class);

        upgrades.add(C2bUpdateAuthorityInConfigUpgrade.class);
        upgrades.add(C2bUpdateAuthorityFallbacksUpgrade.class);
        upgrades.add(C2bUpdateNetworkUpgrade.class);

        return upgrades.build();
    }

    /**
     * Runs the upgrades that Guice builds from the module; the config is saved when its date or version changed.
     *
     * @return if any of the upgrades requested a restart
     */
    public boolean run(AbstractModule guiceModule) {
        log.fine("Running UpgradeManager...");
        // A new injector is built on each call, so ServiceConfig and every upgrade are obtained
        // from this module's bindings.
        final Injector injector = Guice.createInjector(guiceModule);

        final ServiceConfig conf = injector.getInstance(ServiceConfig.class);
        // Date and version are captured before the upgrades so the comparison afterward can tell
        // whether any upgrade changed them. For example, a version going from 2 to 3 triggers a
        // save, while an unchanged version with a null date on both sides does not.
        final Long origConfigDateMs = conf.configDateMs.getValue();
        final long origConfigVersion = conf.getVersion();

        final boolean restart = runUpgrades(registerInjected(), injector);

        final Long newConfigDateMs = conf.configDateMs.getValue();
        final long newVersion = conf.getVersion();

        // Only save if the config really changed
        if (!Objects.equals(origConfigDateMs, newConfigDateMs) || origConfigVersion != newVersion) {
            conf.save(true);
        }

        return restart;
    }

    private boolean runUpgrades(ImmutableList<Class<? extends IUpgrade>> upgrades, Injector injector) {
        boolean restart = false;

        for (Class<? extends IUpgrade> upgradeClass : upgrades) {
            final IUpgrade upgrade = injector.getInstance(upgradeClass);
            if (isAlreadyApplied(upgrade)) {
                log.info("SKIP upgrade " + upgradeClass + " - already applied");
                continue;
            }

            try {
                log.info("APPLY upgrade " + upgradeClass);
                final boolean upgradeRestart = upgrade.run();
                log.info("Finished applying " + upgradeClass + (upgradeRestart ? " (restart)" : ""));
                // restart becomes true once any upgrade returns true and stays true; an upgrade
                // that throws contributes nothing.
                restart |= upgradeRestart;
            } catch (Throwable e) {
                log.log(Level.WARNING, "Problem running upgrade " + upgradeClass, e);
            }
        }

        return restart;
    }

    private boolean isAlreadyApplied(IUpgrade u) {
        try {
            return u.isAlreadyApplied();
        } catch (Throwable e) {
            log.log(Level.WARNING, "Problem checking if upgrade was already applied, u=" + u, e);
            // return true -> skip upgrade in this case, we don't want to have upgrades run more
            // times than expected
            return true;
        }
    }
}
