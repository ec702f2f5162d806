package com.ixlatra.service.upgrade;

import com.ixlatra.service.CPService;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class UpgradeManager {

    private static final Logger log = Logger.getLogger(UpgradeManager.class.getName());

    private static List<IUpgrade> upgrades = new ArrayList<IUpgrade>();

    /**
     * Registration order is run order. Each check runs just before its own upgrade, so it sees
     * changes made by earlier ones.
     */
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
            // A check that throws counts as applied, so that upgrade is skipped.
            return u.isAlreadyApplied(app);
        } catch (Throwable e) {
            log.log(Level.WARNING, e.getMessage(), e);
        }
        return true;
    }

    private static void run(IUpgrade u, CPService app) {
        try {
            u.run(app);
        } catch (Throwable e) {
            // A failing upgrade is logged and the remaining ones still run.
            log.log(Level.WARNING, e.getMessage(), e);
        }
    }
}
