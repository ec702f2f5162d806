/*
 * Copies configDate into configDateMs for configs that lack it. The check reports not applied
 * whenever configDateMs is null, and run fills it from configDate.getTime() and then saves.
 */
package com.ixlatra.service.upgrade;

import com.ixlatra.common.config.ServiceConfig;
import com.ixlatra.service.CPService;

import java.util.Date;
import java.util.logging.Logger;

/**
 * Fills in the configDateMs field from config.configDate for configs that don't have it yet.
 */

public class UpgradeM25ConfigDate implements IUpgrade {
    private static final Logger log = Logger.getLogger(UpgradeM25ConfigDate.class.getName());
    private static final String NAME = UpgradeM25ConfigDate.class.getSimpleName();

    @Override
    public boolean isAlreadyApplied(CPService app) {
        boolean applied = true; // unless configDateMs is missing, presume true
        ServiceConfig c = app.getConfig();
        if (c.configDateMs.getValue() == null) {
            applied = false;
        }
        log.info(NAME + ".isAlreadyApplied - applied=" + applied);
        return applied;
    }

    @Override
    public void run(CPService app) {
        log.info("Applying " + NAME);
        ServiceConfig config = app.getConfig();
   		Date cDate = config.configDate.getValue();
   		// When configDate is also null, nothing is written or saved. configDateMs then stays null,
   		// and the check keeps reporting not applied.
   		if (cDate != null) {
   			config.configDateMs.setValue(cDate.getTime());
   			config.save();
   		}
        log.info(NAME + ".DONE");
    }
}
