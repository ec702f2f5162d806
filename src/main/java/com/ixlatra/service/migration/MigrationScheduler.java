/*
 * Periodic system check that starts a user migration backup once the configured number of days has
 * passed since the last attempt. The check interval comes from a property measured in minutes.
 * Each run asks the migration service whether migration is enabled, how often it should run and
 * when it last tried.
 */
package com.ixlatra.service.migration;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.Time;
import com.renrilin.utils.properties.Property;
import com.renrilin.utils.properties.PropertyContainer;
import com.renrilin.utils.properties.PropertyDescription;
import com.renrilin.utils.properties.TimeProperty;
import com.renrilin.watcher.ISystemCheck;

import java.time.LocalDateTime;
import java.util.concurrent.TimeUnit;

public class MigrationScheduler implements ISystemCheck {
    private static final Logger log = LoggerFactory.getLogger(MigrationScheduler.class);

    private IMigrationService migrationService;

    @PropertyContainer
    public static final class Config {
        /**
         * The default of 5 in minute units gives a check every five minutes, 300000 ms from
         * getDelay; a change takes effect only after a restart.
         */
        @Property(name = "c42.user.migration.delay", defaultValue = "5", requiresRestart = true)
        @PropertyDescription("The interval on which the client checks to determine if it is time to start another user profile backup attempt. (run Scanstate.exe)")
        static TimeProperty MIGRATION_BACKUP_CHECK_DELAY = TimeProperty.create(TimeUnit.MINUTES);
    }

    MigrationScheduler(IMigrationService service) {
        this.migrationService = service;
    }

    @Override
    public long getDelay() {
        return Config.MIGRATION_BACKUP_CHECK_DELAY.getMillis();
    }

    @Override
    public boolean performCheck() {
        log.debug("Checking if the user migration job needs to run");
        if (!migrationService.isEnabled()) {
            log.debug("Skipping user migration job; this is a Windows only feature, and must be enabled via " +
                    "the web console, org settings.");
            // false is returned only when migration is disabled; every enabled check returns true
            // whether or not a backup started.
            return false;
        }

        LocalDateTime now = Time.now();
        int intervalDays = migrationService.getFrequency();
        LocalDateTime lastScanstateAttempt = Time.toLocalDateTime(migrationService.getLastMigrationBackupAttemptMs());
        log.debug("User migration job scheduled to run every {} days, last run {}, now {}", intervalDays, lastScanstateAttempt, now);
        // Example: with a 7-day interval and a last attempt 8 days ago, now minus 7 days is after
        // that attempt, so the backup runs. An attempt exactly 7 days ago is not after it, so the
        // backup waits for a later check.
        if (now.minusDays(intervalDays).isAfter(lastScanstateAttempt)) {
            log.info("User migration job scheduled to run. STARTING USER PROFILE BACKUP.");
            migrationService.backup();
        }
        return true;
    }
}
