/*
 * Declares the restore side of the settings migration. getState reports the stage, and the Status
 * values name the stages (restoring the migration file, choosing a user profile, importing), each
 * with its own failure value. Steps return an enum error instead of throwing, with null meaning
 * the step started; getFoundUserProfileList feeds the choice that startImport then acts on.
 */
package com.ixlatra.service.migration;

import com.renrilin.backup.restore.RestoreJob;
import com.renrilin.service.IAuthorizedService;

import java.util.List;

/**
 * The restore of the Windows user settings (USMT): the migration file is restored from a backup, then one of its user
 * profiles is imported into the user logged in here. An authorized service: the runtime starts it once the computer
 * is authorized.
 */
public interface IMigrationRestoreService extends IAuthorizedService {

    /**
     * The separate failure values let a caller tell from the status alone which stage failed.
     */
    enum Status {
        Stopped,
        Restoring,
        Restore_Failed,
        ChoosingUserProfile,
        ChooseUserProfile_Failed,
        Importing,
        Import_Failed
    }

    /**
     * The status of the restore with its restore job (null when none runs), taken together.
     */
    class MigrationRestoreState {

        /**
         * Both fields are final, so the status and the job read from one instance always belong to
         * the same moment.
         */
        private final Status status;
        private final RestoreJob restoreJob;

        public MigrationRestoreState(Status status, RestoreJob restoreJob) {
            this.status = status;
            this.restoreJob = restoreJob;
        }

        public Status getStatus() {
            return status;
        }

        public RestoreJob getRestoreJob() {
            return restoreJob;
        }

        @Override
        public String toString() {
            return "MigrationRestoreState[status=" + status + ", restoreJob=" + restoreJob + "]";
        }
    }

    MigrationRestoreState getState();

    /**
     * The user profiles found in the restored migration file while the user is to choose one; empty otherwise.
     */
    List<String> getFoundUserProfileList();

    /**
     * Starts the restore of the migration file; null when it started, else the error (CPErrors.Migration).
     */
    Enum<?> startRestore(RestoreJob restoreJob);

    void resetState();

    /**
     * The import ended, with its error or null.
     */
    void setCompleted(Enum<?> error);

    /**
     * Imports the chosen profile with its LoadState arguments; null when it started, else the error.
     */
    Enum<?> startImport(RestoreJob restoreJob, String userNameArgsString);

    void cancelRestore();

    boolean isStopped();
}
