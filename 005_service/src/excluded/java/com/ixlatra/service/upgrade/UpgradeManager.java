package com.ixlatra.service.upgrade;

import com.ixlatra.service.CPService;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * CrashPlan upgrader
 * 
 */
public class UpgradeManager {

	private static final Logger log = Logger.getLogger(UpgradeManager.class.getName());
	private static List<IUpgrade> upgrades = new ArrayList<IUpgrade>();

	private static void register() {
		upgrades.add(new UpgradeM17());
		upgrades.add(new UpgradeM18());
		upgrades.add(new UpgradeM18a());
		upgrades.add(new UpgradeM18b());
		upgrades.add(new UpgradeM19());
		upgrades.add(new UpgradeM19a());
	}

	public static void run(CPService app) {
		if (log.isLoggable(Level.FINE)) {
			log.fine("Running UpgradeManager...");
		}
		register();
		for (IUpgrade u : upgrades) {
			if (!u.isAlreadyApplied(app)) {
				try {
					u.run(app);
				} catch (Throwable e) {
					log.log(Level.WARNING, "" + e.getMessage(), e);
				}
			}
		}
	}

}
