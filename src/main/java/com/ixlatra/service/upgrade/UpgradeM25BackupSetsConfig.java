/*
 * Migrates a version 1 service config to backup sets. isAlreadyApplied reports not applied only
 * when the config version is exactly 1. run asks the config to build the migrated set under the
 * localized default set name and adds each target computer from the social model as a destination
 * of that set. It then stamps both config date fields from one Date and saves.
 */
package com.ixlatra.service.upgrade;

import com.ixlatra.common.Computer;
import com.ixlatra.common.config.ServiceConfig;
import com.ixlatra.service.CPService;
import com.ixlatra.service.CPText;
import com.renrilin.backup.config.BackupSetConfig;
import com.renrilin.backup.config.DestinationConfig;

import java.util.Date;
import java.util.List;
import java.util.logging.Logger;

/**
 * Upgrade from version 1 of the Service Config to version 2. This class moves from the global backup config to
 * backup sets.
 */

public class UpgradeM25BackupSetsConfig implements IUpgrade {
    private static final Logger log = Logger.getLogger(UpgradeM25BackupSetsConfig.class.getName());
    private static final String NAME = UpgradeM25BackupSetsConfig.class.getSimpleName();

    @Override
    public boolean isAlreadyApplied(CPService app) {
        boolean applied = true; // unless the config is still at version 1, presume true
        ServiceConfig c = app.getConfig();
        // Any other version, including ones above 2, counts as applied.
        if (c.getVersion() == 1) {
            applied = false;
        }
        log.info(NAME + ".isAlreadyApplied - applied=" + applied);
        return applied;
    }

    @Override
    public void run(CPService app) {
        log.info("Applying " + NAME);
        ServiceConfig config = app.getConfig();
        String defaultBackupSetName = CPText.getString("Settings.Backup.defaultBackupSetName");
        BackupSetConfig set = config.migrateConfigFromVersionOnetoTwoForBackupSets(defaultBackupSetName);
        // A null set means the config did no migration, so the method returns before it touches
        // destinations or dates and before it saves.
        if (set == null) {
            log.info("Skipping service config migration to Version 2");
            return;
        }

        // add every target computer as a destination of the migrated set
        List<Computer> computers = app.getModel().getSocial().getComputers();
        for (Computer c : computers) {
            if (c.isTarget()) { // computer is a valid destination
                log.info("ServiceConfig migration...adding destination to set - guid=" + c.getGuid());
                // Each destination is keyed by the computer's guid converted to a Long.
                set.destinations.add(new DestinationConfig(Long.valueOf(c.getGuid())));
            }
        }

        // update the config date since we did the migration, then do a final save and return
        Date now = new Date();
        // Both fields come from the same Date, so configDateMs equals configDate.getTime(), the
        // same relation that UpgradeM25ConfigDate derives.
        config.configDate.setValue(now);
        config.configDateMs.setValue(now.getTime());
        config.save();
        log.info("ServiceConfig migrated to Version 2 - config.configDateMs=" + config.configDateMs);
    }
}
