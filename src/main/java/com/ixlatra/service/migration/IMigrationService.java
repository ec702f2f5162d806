/*
 * Declares control of the migration jobs. backup and importSettings each start a job and answer
 * false while another job runs, and getStatus names the job that is running. The schedule is
 * exposed as a frequency in days together with the last backup attempt in milliseconds.
 */
package com.ixlatra.service.migration;

import com.renrilin.service.IAuthorizedService;

/**
 * The Windows user-settings migration (USMT): backs the user profiles up to a migration file and imports them back.
 * An authorized service: the runtime starts it once the computer is authorized.
 */
public interface IMigrationService extends IAuthorizedService {

    enum Status {
        Stopped,
        BackingUp,
        Restoring
    }

    Status getStatus();

    /**
     * Starts a backup of the user profiles unless a job runs.
     *
     * @return true when the backup started
     */
    boolean backup();

    /**
     * Starts an import of the backed-up profiles with the given LoadState arguments unless a job runs.
     *
     * @return true when the import started
     */
    boolean importSettings(String userProfileLoadStateArgs);

    /**
     * Every how many days a backup runs.
     */
    int getFrequency();

    /**
     * True on Windows when the migration is enabled in the config.
     */
    boolean isEnabled();

    long getLastMigrationBackupAttemptMs();
}
