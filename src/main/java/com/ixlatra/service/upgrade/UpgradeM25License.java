/*
 * Decides whether a license still needs the newer backup permissions and, if so, grants them.
 * isAlreadyApplied returns false only when the last known version is non-null and at most the
 * fixed threshold, the license is a License, none of BACKUP, ADVANCED_SETTINGS or HIGH_ENCRYPTION
 * is granted, and ANY or REALTIME is. run relies on that check having passed, since it casts the
 * license to License. It maps ANY to BACKUP and REALTIME to the other two permissions, then saves
 * the model.
 */
package com.ixlatra.service.upgrade;

import com.ixlatra.service.CPService;
import com.renrilin.auth.ILicense;
import com.renrilin.auth.License;
import com.renrilin.backup.C42PermissionBackup.Backup;

import java.util.logging.Logger;

public class UpgradeM25License implements IUpgrade {

    private static final String NAME = UpgradeM25License.class.getSimpleName();
    private static final Logger log = Logger.getLogger(UpgradeM25License.class.getName());

    @Override
    public boolean isAlreadyApplied(CPService app) {
        Long lastKnownVersion = app.getConfig().servicePeer.lastKnownVersion.getValue();
        // A null version or one above the threshold counts as applied, so only services whose
        // recorded version is at or below 1268066820719 get past this line.
        if (lastKnownVersion == null || lastKnownVersion > 1268066820719L) { // Not upgrading from M24
            log.info(NAME + ".isAlreadyApplied - applied=true - not upgrade from M24");
            return true;
        }
        ILicense lic = app.getModel().getLicense();
        if (!(lic instanceof License)) {
            return true; // anything that is not a License does not need to be checked
        }
        // Holding any one of the three newer permissions is taken as proof the upgrade already
        // ran, so the checks stop at the first one found.
        if (lic.isAuthorized(Backup.BACKUP)) {
            log.info(NAME + ".isAlreadyApplied - applied=true - already have backup permission which is new.");
            return true;
        }
        if (lic.isAuthorized(Backup.ADVANCED_SETTINGS)) {
            log.info(NAME + ".isAlreadyApplied - applied=true - already have advanced settings permission which is new.");
            return true;
        }
        if (lic.isAuthorized(Backup.HIGH_ENCRYPTION)) {
            log.info(NAME + ".isAlreadyApplied - applied=true - already have high encryption permission which is new.");
            return true;
        }

        boolean any = lic.isAuthorized(Backup.ANY);
        boolean realtime = lic.isAuthorized(Backup.REALTIME);
        if (!any && !realtime) {
            log.info(NAME + ".isAlreadyApplied - applied=true - license doesn't have permissions.");
            return true;
        }
        return false;
    }

    @Override
    public void run(CPService app) {
        log.info("Applying " + NAME);

        License lic = (License) app.getModel().getLicense(); // can assume it is a License because isAlreadyApplied checks.
        boolean any = lic.isAuthorized(Backup.ANY);
        if (any) {
            log.info("  ANY to BACKUP");
            lic.addPermissions(Backup.BACKUP);
        }

        boolean realtime = lic.isAuthorized(Backup.REALTIME);
        if (realtime) {
            // Each of the two permissions is added only if it is not already authorized.
            if (!lic.isAuthorized(Backup.ADVANCED_SETTINGS)) {
                log.info("  Add ADVANCED_SETTINGS");
                lic.addPermissions(Backup.ADVANCED_SETTINGS);
            }
            if (!lic.isAuthorized(Backup.HIGH_ENCRYPTION)) {
                log.info("  Add HIGH_ENCRYPTION");
                lic.addPermissions(Backup.HIGH_ENCRYPTION);
            }
        }
        log.info("DONE Applying " + NAME);

        // The model is saved after all additions, so the new permissions persist only if run
        // reaches this line without throwing.
        app.getModel().save();
    }

}
