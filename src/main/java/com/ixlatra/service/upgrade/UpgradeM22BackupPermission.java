/*
 * Grants the backup permission to the stored license. isAlreadyApplied reports false only when the
 * model holds a License that lacks the permission, and run adds it and saves the model. Both
 * methods make the same null and type checks. So a missing model, a missing license or another
 * ILicense type counts as applied, and run then does nothing.
 */
package com.ixlatra.service.upgrade;

import com.ixlatra.service.CPService;
import com.ixlatra.service.model.ServiceModel;
import com.renrilin.auth.ILicense;
import com.renrilin.auth.License;
import com.renrilin.backup.C42PermissionBackup;

import java.util.logging.Logger;

/**
 * Adds the Backup permission to an existing license that lacks it.
 */

public class UpgradeM22BackupPermission implements IUpgrade {
    private static final Logger log = Logger.getLogger(UpgradeM22BackupPermission.class.getName());
    private static final String NAME = UpgradeM22BackupPermission.class.getSimpleName();

    @Override
    public boolean isAlreadyApplied(CPService app) {
        boolean applied = true; // unless the license lacks the backup permission, presume true

        ServiceModel model = app.getModel();
        if (model != null) {
            ILicense license = model.getLicense();
            if (license != null && license instanceof License) {
                // check whether the license already has the backup permission
                boolean hasBackup = license.isAuthorized(C42PermissionBackup.Backup.BACKUP);
                if (!hasBackup) {
                    applied = false;
                }
            }
        }

        log.info(NAME + ".isAlreadyApplied - applied=" + applied);
        return applied;
    }

    @Override
    public void run(CPService app) {
        log.info("Applying " + NAME);
        ServiceModel model = app.getModel();
        if (model != null) {
            ILicense license = model.getLicense();
            if (license != null && license instanceof License) {
                License l = (License) license;
                l.addPermissions(C42PermissionBackup.Backup.BACKUP);
                // The model is saved only on the path where the permission was added, so it is
                // left untouched when no License is present.
                model.save();
            }
        }
        log.info("DONE Applying " + NAME);
    }
}
