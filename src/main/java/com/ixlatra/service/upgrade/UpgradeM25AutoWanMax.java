/*
 * Sets the per-set WAN dedup auto max file size. The check scans all backup sets and reports not
 * applied as soon as one holds 0. run then overwrites the value on every set and saves the config
 * once at the end.
 */
package com.ixlatra.service.upgrade;

import com.ixlatra.common.config.ServiceConfig;
import com.ixlatra.service.CPService;
import com.renrilin.backup.config.BackupSetConfig;

import java.util.List;
import java.util.logging.Logger;

/**
 * Sets the WAN dedup auto max file size of every backup set to 1,073,741,824 (i.e. 1 GB) if any backup set still
 * has a value of 0.
 */

public class UpgradeM25AutoWanMax implements IUpgrade {
    private static final Logger log = Logger.getLogger(UpgradeM25AutoWanMax.class.getName());
    private static final String NAME = UpgradeM25AutoWanMax.class.getSimpleName();

    @Override
    public boolean isAlreadyApplied(CPService app) {
        boolean applied = true; // unless we find a backupset that still has a value of 0, presume true

        List<BackupSetConfig> sets = app.getConfig().serviceBackup.backup.backupSets.values();
        for (BackupSetConfig set : sets) {
            Long autoMaxWan = set.dataDeDupAutoMaxFileSizeForWan.getValue();
            // A null value is not treated as 0, so sets with no value never trigger the upgrade.
            // With no backup sets at all, the loop is skipped and the result stays true.
            if (autoMaxWan != null && autoMaxWan.longValue() == 0) {
                applied = false;
                break;
            }
        }

        log.info(NAME + ".isAlreadyApplied - applied=" + applied);
        return applied;
    }

    @Override
    public void run(CPService app) {
        log.info("Applying " + NAME);
        ServiceConfig config = app.getConfig();
        List<BackupSetConfig> sets = config.serviceBackup.backup.backupSets.values();
        for (BackupSetConfig set : sets) {
            // 1073741824 is 2^30. Sets that already held some other value are overwritten too.
            set.dataDeDupAutoMaxFileSizeForWan.setValue(1073741824L);
        }
        config.save();
        log.info(NAME + ".DONE");
    }
}
