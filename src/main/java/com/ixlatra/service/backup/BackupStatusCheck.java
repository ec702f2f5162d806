/*
 * Runs as a periodic system check that compares the backup status the backup controller computes
 * now with the status stored in the service config. When the two differ, it swaps the stored
 * backup alert for one matching the new status, clears the emailed flag, saves the config and the
 * model, and pushes fresh backup stats to the UI. On every run it then tries to email the current
 * warning or severe alert through the peer. A lock keeps runs from overlapping, and the config's
 * backupStatus and backupStatusSent fields carry state from one run to the next.
 */
package com.ixlatra.service.backup;

import com.ixlatra.common.alert.BackupSevereAlert;
import com.ixlatra.common.alert.BackupWarningAlert;
import com.ixlatra.common.alert.IAlert;
import com.ixlatra.common.config.ServiceBackupConfig;
import com.ixlatra.common.util.CPRule.BackupStatus;
import com.ixlatra.service.CPService;
import com.ixlatra.service.model.AlertModel;
import com.ixlatra.service.model.ServiceModel;
import com.renrilin.utils.Time;
import com.renrilin.watcher.ISystemCheck;

import java.text.MessageFormat;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Background check for backup status that sends email if necessary.
 */
public class BackupStatusCheck implements ISystemCheck {

    private static final Logger log = Logger.getLogger(BackupStatusCheck.class.getName());

    private final BackupController backup;
    private final CPService app;
    private final long delay;
    /**
     * Held for a whole run; tryLock lets a second concurrent call skip instead of waiting.
     */
    private final transient ReentrantLock lock = new ReentrantLock();

    public BackupStatusCheck(BackupController backupController, CPService app) {
        this.backup = backupController;
        this.app = app;
        final int warning = this.app.getConfig().serviceBackup.minutesUntilWarning.getValue();
        // Runs four times per warning period. For example, 1440 minutes gives 1440*60000/4 =
        // 21,600,000 ms, which is six hours. The long literal keeps the product from overflowing
        // int.
        this.delay = warning * 60000L / 4;
        log.log(Level.CONFIG, "{0} every {1}", new Object[] { BackupStatusCheck.class.getSimpleName(),
                Time.getElapsedTimeString(this.delay) });
    }

    @Override
    public synchronized long getDelay() {
        return delay;
    }

    @Override
    public boolean performCheck() {
        final boolean locked = lock.tryLock();
        if (!locked) {
            if (log.isLoggable(Level.FINER)) {
                log.finer("BackupStatusCheck, SKIP - already locked");
            }
            // Returns true even when skipped, because the run in progress does the work.
            return true;
        }
        try {
            final ServiceModel sm = app.getModel();
            final ServiceBackupConfig config = app.getConfig().serviceBackup;
            // get config backup status
            final BackupStatus configStatus = config.backupStatus.get();
            // get current backup status - if possible
            final BackupStatus currentStatus = backup.determineCurrentBackupStatus();
            if (log.isLoggable(Level.FINER)) {
                log.finer(MessageFormat.format("{0} (current={1}, config={2})", getClass().getSimpleName(), currentStatus,
                        configStatus));
            }
            final long lastBackupTime = backup.getLastBackupTimestamp();
            // handle changes to current status
            if (currentStatus != configStatus) {
                // Both alert kinds are removed before at most one is added back, so a change from
                // WARNING to SEVERE, or to SAFE, leaves no stale alert.
                final AlertModel alerts = sm.getAlerts();
                // purge all current alerts
                alerts.remove(BackupWarningAlert.GUID);
                alerts.remove(BackupSevereAlert.GUID);
                // set the new status
                config.backupStatus.set(currentStatus);
                // Clearing the sent flag lets sendEmail mail the alert for the new status once.
                config.backupStatusSent.setValue(false);
                // set appropriate alert
                IAlert alert = null;
                // SAFE, or any other status, adds no alert, so the alert list is left empty.
                if (currentStatus.equals(BackupStatus.WARNING)) {
                    alert = new BackupWarningAlert(lastBackupTime);
                } else if (currentStatus.equals(BackupStatus.SEVERE)) {
                    alert = new BackupSevereAlert(lastBackupTime);
                }
                if (alert != null) {
                    alerts.addReplace(alert);
                }
                // save
                app.saveConfig();
                sm.save();
                // update
                alerts.notifyObservers();
                backup.getApp().getUI().sendBackupStatsSummary();
                app.getUI().sendAllBackupStats();

                log.info("BackupStatusCheck changed to " + currentStatus);
            }
            // send email if necessary and if we have an actual alert
            sendEmail(currentStatus);
        } finally {
            // Released in finally so that an exception during the check does not make every later
            // run skip.
            lock.unlock();
        }
        return true;
    }

    /**
     * Send the specified alert via email using the cpc - if there is an alert to send.
     */
    private void sendEmail(final BackupStatus currentStatus) {
        final ServiceBackupConfig config = app.getConfig().serviceBackup;
        if (currentStatus.equals(BackupStatus.SAFE)) {
            log.finer("BackupStatusCheck email, SKIP - status is SAFE.");
            return;
        }
        if (config.backupStatusSent.getValue()) {
            log.finer("BackupStatusCheck email, SKIP - already sent.");
            return;
        }
        if (backup.isScanInProgress()) {
            log.finer("BackupStatusCheck email, SKIP - scanning.");
            return;
        }
        // A severe alert is mailed in preference to a warning if both are present.
        IAlert alert = app.getModel().getAlerts().get(BackupSevereAlert.GUID);
        if (alert == null) {
            alert = app.getModel().getAlerts().get(BackupWarningAlert.GUID);
        }
        if (alert != null) {
            log.info("BackupStatusCheck email, SENDING - " + alert);
            // send the associated alert email through CPC
            final boolean sent = app.getPeer().sendCPCAlert(alert);
            // The send result is stored, so a failed send leaves the flag false and the next run
            // retries.
            config.backupStatusSent.setValue(sent);
        } else {
            log.warning("BackupStatusCheck email, SKIP - no alert found but status is " + currentStatus);
            // Resetting the stored status to SAFE makes the next performCheck see a difference
            // from the current status and re-create the alert.
            config.backupStatus.set(BackupStatus.SAFE);
        }
        // Reached only past the three early returns, this persists either the sent flag or the
        // reset status.
        app.saveConfig();
    }

}
