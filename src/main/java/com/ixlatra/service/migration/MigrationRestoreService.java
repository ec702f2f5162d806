/*
 * Runs a migration restore as a state machine guarded by statusMonitor. startRestore clears the
 * restore folder and asks the UI controller to create a restore job, moving to Restoring. Changes
 * to the restore job queue arrive through modelChanged, which on completion flattens the restored
 * files and lists the backed-up Windows user profiles. It then either picks a profile itself or
 * asks the user, and startImport hands the chosen profile to the migration service. setCompleted
 * ends the import and may replace the device id with the job's source id, while cancelRestore and
 * resetState return to Stopped and, after shutDown, the stopped flag makes the entry points do
 * nothing.
 */
package com.ixlatra.service.migration;

import com.ixlatra.common.CPErrors;
import com.ixlatra.service.model.IModelObserver;
import com.ixlatra.service.model.IServiceModel;
import com.ixlatra.service.model.Model;
import com.ixlatra.service.model.RestoreJobQueue;
import com.ixlatra.service.ui.UIController;
import com.renrilin.backup.restore.RestoreJob;
import com.renrilin.core.CommandException;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.service.AuthScope;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Stopwatch;
import com.google.common.collect.ImmutableList;
import com.google.common.eventbus.EventBus;
import com.google.common.util.concurrent.AbstractIdleService;
import com.google.inject.Inject;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;

@AuthScope
public class MigrationRestoreService extends AbstractIdleService implements IMigrationRestoreService, IModelObserver {

    private static final Logger log = LoggerFactory.getLogger(MigrationRestoreService.class);

    @Inject
    private EventBus eventBus;
    @Inject
    private IServiceModel serviceModel;
    @Inject
    private UIController uiController;
    @Inject
    private IMigrationService migrationService;

    /**
     * The job being tracked. setState sets it together with status, and resetState clears it; the
     * queue lookup and setCompleted read it.
     */
    private RestoreJob migrationRestoreJob;
    /**
     * Volatile because isStopped reads these fields without holding statusMonitor.
     */
    private volatile IMigrationRestoreService.Status status = IMigrationRestoreService.Status.Stopped;
    /**
     * Status transitions and paired reads of status and job happen while holding this lock. Java
     * monitors are reentrant, so nested calls to setState, resetState, getState and startImport
     * from inside a locked block do not deadlock.
     */
    private final Object statusMonitor = new Object();
    /**
     * Set only in shutDown and never cleared, so a stopped instance stays stopped.
     */
    private volatile boolean stopped;
    /**
     * Replaced in modelChanged; getFoundUserProfileList exposes it only while a profile is being
     * chosen.
     */
    private List<String> foundUserProfiles = new ArrayList<>();
    @VisibleForTesting
    protected CurrentlyLoggedInWindowsUser loggedInWindowsUser = new CurrentlyLoggedInWindowsUser();
    @VisibleForTesting
    protected USMTFileManipulationTools usmtFileManipulationTools = new USMTFileManipulationTools();

    @Override
    protected void startUp() throws Exception {
        log.debug("STARTING");
        final Stopwatch sw = Stopwatch.createStarted();

        // register for change events on the restore job queue
        serviceModel.getRestoreQueue().addObserver(this);
        // The observer registration feeds modelChanged; shutDown undoes only the event bus
        // registration.
        eventBus.register(this);

        log.info("STARTED Migration Restore Service in {}", sw);
    }

    @Override
    protected void shutDown() throws Exception {
        log.debug("STOPPING");
        final Stopwatch sw = Stopwatch.createStarted();

        if (isStopped()) {
            log.debug("MigrationRestoreService is already stopped.");
            return;
        }
        synchronized (statusMonitor) {
            log.info("Stopping service...");
            // cancelRestore runs before stopped is set, because it returns early once the service
            // counts as stopped.
            cancelRestore();
            stopped = true;
        }
        eventBus.unregister(this);

        log.info("STOPPED Migration Restore Service in {}", sw);
    }

    @Override
    public IMigrationRestoreService.MigrationRestoreState getState() {
        IMigrationRestoreService.MigrationRestoreState state;
        synchronized (statusMonitor) {
            // Built under the lock, so the status and job in the snapshot come from the same
            // transition.
            state = new IMigrationRestoreService.MigrationRestoreState(status, migrationRestoreJob);
        }
        return state;
    }

    @Override
    public List<String> getFoundUserProfileList() {
        synchronized (statusMonitor) {
            if (status != IMigrationRestoreService.Status.ChoosingUserProfile) {
                log.trace("Service is not in the 'choosing user profile' state.  No user profiles were found. " +
                        "current state: {}, restoreJob: {}", status, migrationRestoreJob);
                // A fresh empty list is returned outside the choosing state, so callers need no
                // null check.
                return new ArrayList<>();
            }
            // An immutable copy keeps callers from seeing or making later changes to the internal
            // list.
            return ImmutableList.copyOf(foundUserProfiles);
        }
    }
    
    @Override
    public Enum<?> startRestore(RestoreJob restoreJob) {
        synchronized (statusMonitor) {
            if (isStopped()) {
                log.error("Unable to start restore job: service is stopped, restoreJob={}", restoreJob);
                return CPErrors.Migration.RESTORE_FAILED;
            }

            // Example: a call while Importing or ChoosingUserProfile returns IMPORT_IN_PROGRESS,
            // and only Restoring returns RESTORE_IN_PROGRESS; Stopped and the failed states allow
            // a new restore.
            if (status == IMigrationRestoreService.Status.Restoring ||
                    status == IMigrationRestoreService.Status.Importing ||
                    status == IMigrationRestoreService.Status.ChoosingUserProfile) {
                log.warn("Cannot start migration restore job: already in progress, status={}, job={}", status, restoreJob);
                CPErrors.Migration error = (status == IMigrationRestoreService.Status.Restoring) ? 
                        CPErrors.Migration.RESTORE_IN_PROGRESS : CPErrors.Migration.IMPORT_IN_PROGRESS;
                return error;
            }

            File restoreLocation = new File(MigrationUtils.getRestorePath());
            // Leftovers from an earlier restore are removed, so the new job starts with an empty
            // restore folder; a failed delete is raised as a CommandException before any state
            // changes.
            if (restoreLocation.exists()) {
                try {
                    FileUtils.deleteDirectory(new File(MigrationUtils.getRestorePath()));
                } catch (IOException e1) { throw new CommandException("Failed to delete the contents of the restorePath"); }
            }

            // Status and job are recorded before the UI controller creates the job; if creation
            // returns an error, the same job is kept but marked Restore_Failed.
            setState(IMigrationRestoreService.Status.Restoring, restoreJob);
            MigrationUtils.initMigrationRestoreDirectory();
            Enum<?> error = uiController.createRestoreJob(restoreJob);
            if (error != null) {
                log.error("Failed to create restore job, job={}, error={}", restoreJob, error);
                // migrationRestoreJob here is the restoreJob just stored by setState.
                setState(IMigrationRestoreService.Status.Restore_Failed, migrationRestoreJob);
                return CPErrors.Migration.RESTORE_FAILED;
            }
            // null means success; every failure path returns an error enum instead.
            return null;
        }
    }

    @Override
    public void resetState() {
        synchronized (statusMonitor) {
            log.trace("ResetState: Transitioning state from {} to {}, restoreJob={}",
                    status, IMigrationRestoreService.Status.Stopped, this.getState().getRestoreJob());
            // Both status and job are cleared, so a later getState reports Stopped with no job.
            status = IMigrationRestoreService.Status.Stopped;
            migrationRestoreJob = null;
        }
    }

    @VisibleForTesting
    protected void setState(IMigrationRestoreService.Status status, RestoreJob restoreJob) {
        synchronized (statusMonitor) {
            log.trace("Transitioning state from {} to {}, restoreJob={}", this.status, status, restoreJob);
            this.status = status;
            this.migrationRestoreJob = restoreJob;
        }
    }

    /**
     * When the restore job queue changes, check whether our restore job has completed or been canceled.
     * On completion, select the user profile and start the import; on cancellation, reset the state.
     */
    @Override
    public void modelChanged(Model model) {
        // Events from other models are ignored; only the restore job queue drives this state
        // machine.
        if (!(model instanceof RestoreJobQueue)) {
            return;
        }
        if (isStopped()) {
            log.trace("Service is stopped.  Ignoring RestoreJobQueue change event");
            return;
        }
        log.trace("RestoreJobQueue changed");

        synchronized (statusMonitor) {
            RestoreJobQueue restoreJobQueue = (RestoreJobQueue)model;
            // Only a restore in progress is matched against the queue, so events that arrive while
            // choosing, importing or after a failure change nothing.
            if (status != IMigrationRestoreService.Status.Restoring) {
                log.trace("Service is not in a Restoring state.  Ignoring RestoreJobQueue change event",
                        status, migrationRestoreJob);
                return;
            }
            // The tracked job is looked up again by restore id to get its current progress. A null
            // result, such as for a job that is not yet present, leaves the state untouched.
            RestoreJob restoreJob = restoreJobQueue.get(migrationRestoreJob.getRestoreId());

            if (restoreJob == null) {
                // NO OP
            } else if (restoreJob.isCompleted()) {
                try {
                    // The restored files are flattened before profiles are listed, and a failure
                    // here ends the restore as Restore_Failed.
                    usmtFileManipulationTools.flattenRestorePathDirectory();
                } catch (IOException e) {
                    log.warn("Migration restore job failed during flattening, restoreJob={}, Error: {}",
                            restoreJob, e);
                    setState(IMigrationRestoreService.Status.Restore_Failed, restoreJob);
                    uiController.sendMigrationRestoreStopped(CPErrors.Migration.RESTORE_FAILED);
                    return;
                }

                int problemCount = restoreJob.getProblemCount();
                int failedChecksumCount = restoreJob.getFailedChecksumCount();
                // Any problem or failed checksum counts as a failed restore; both counts must be
                // zero or below to go on to profile selection.
                if (problemCount <= 0 && failedChecksumCount <= 0) {
                    log.debug("Migration restore job completed, restoreJob={}", restoreJob);
                    uiController.sendMigrationRestoreStopped(null);
                    log.debug("Starting USMT user profile selection process.");
                    // Entering ChoosingUserProfile before the lookup lets startImport, whether
                    // called below or later from the UI, pass its state check.
                    setState(IMigrationRestoreService.Status.ChoosingUserProfile, restoreJob);
                    try {
                        foundUserProfiles = usmtFileManipulationTools.getUserProfileNames();
                        // With no profiles, the failure is reported and the state is reset to
                        // Stopped, so the failed state is visible only briefly.
                        if (foundUserProfiles.isEmpty()) {
                            setState(IMigrationRestoreService.Status.ChooseUserProfile_Failed, restoreJob);
                            uiController.sendMigrationChooseUserProfileMessage(CPErrors.Migration.NO_USER_PROFILES_FOUND, null);
                            resetState();
                            return;
                        }
                    } catch (Exception e1) {
                        setState(IMigrationRestoreService.Status.ChooseUserProfile_Failed, restoreJob);
                        log.warn("Migration restore job failed. Windows User profile selection failed: {}, restoreJob={}",
                                e1.getMessage(), restoreJob);
                        uiController.sendMigrationChooseUserProfileMessage(CPErrors.Migration.USER_PROFILE_SELECTION_FAILED, null);
                        resetState();
                        return;
                    }
                    String currentUserProfileName;
                    try {
                        currentUserProfileName = loggedInWindowsUser.getUsername();
                    } catch (CommandException e) {
                        setState(IMigrationRestoreService.Status.ChooseUserProfile_Failed, restoreJob);
                        log.warn("Migration restore job failed. Windows User profile selection failed: {}, restoreJob={}",
                                e.getMessage(), restoreJob);
                        uiController.sendMigrationChooseUserProfileMessage(CPErrors.Migration.USER_PROFILE_SELECTION_FAILED, null);
                        resetState();
                        return;
                    }
                    // A single backed-up profile is imported even if its name differs from the
                    // logged-in user's.
                    if (foundUserProfiles.size() == 1) {
                        String userNameLoadStateArgsString =
                                MigrationUtils.createUserNameLoadStateArgsString(foundUserProfiles.get(0), currentUserProfileName);
                        log.debug("The backed up windows user profile: {}, is the only backed up profile. Importing its settings.",
                                foundUserProfiles.get(0));
                        startImport(restoreJob, userNameLoadStateArgsString);
                        return;
                    }
                    for (String backedUpProfile : foundUserProfiles) {
                        // Only the part after the first backslash is compared, ignoring case.
                        // indexOf returns -1 when there is no backslash, so the whole string is
                        // then used. Example: "OLDPC\Alice" and "DOMAIN\alice" both reduce to
                        // matching names.
                        String backedUpProfileUserName = backedUpProfile.substring(backedUpProfile.indexOf('\\') + 1);
                        String loggedInWindowsUsername = currentUserProfileName.substring(currentUserProfileName.indexOf('\\') + 1);
                        if (backedUpProfileUserName.equalsIgnoreCase(loggedInWindowsUsername)) {
                            String userNameLoadStateArgsString =
                                    MigrationUtils.createUserNameLoadStateArgsString(backedUpProfile, currentUserProfileName);
                            log.debug("The backed up windows user profile: {}, is the same as the current user profile: {}. Importing its settings.",
                                    backedUpProfile, currentUserProfileName);
                            startImport(restoreJob, userNameLoadStateArgsString);
                            return;
                        }
                    }

                    log.debug("None of the backed up user profiles match the current user: {}. Asking for user input", currentUserProfileName);
                    // Status stays ChoosingUserProfile, so the user's later choice can go through
                    // startImport and the profile list stays readable.
                    uiController.sendMigrationChooseUserProfileMessage(null, foundUserProfiles);

                } else {
                    log.warn("Migration restore job failed, restoreJob={}", restoreJob);
                    setState(IMigrationRestoreService.Status.Restore_Failed, restoreJob);
                    uiController.sendMigrationRestoreStopped(CPErrors.Migration.RESTORE_FAILED);
                }
            } else if (restoreJob.isCanceled()) {
                log.warn("Migration restore job was cancelled, restoreJob={}", restoreJob);
                uiController.sendMigrationRestoreStopped(CPErrors.Migration.RESTORE_CANCELED);
                resetState();
            }
        }
    }

    @Override
    public void setCompleted(Enum<?> error) {
        Long newGuid = null;
        synchronized (statusMonitor) {
            if (isStopped()) {
                log.trace("Did not set state to completed: service is stopped");
                return;
            }
            // Calls outside an import, including repeated calls after a reset, are ignored.
            if (status != IMigrationRestoreService.Status.Importing) {
                log.trace("Did not set state to completed: service should only be marked as completed when import has stopped");
                return;
            }
            if (error != null) {
                log.warn("Migration import failed, error={}", error);
                setState(IMigrationRestoreService.Status.Import_Failed, migrationRestoreJob);
            } else {
                log.trace("Migration restore & import completed, resetting state");
                // The source id is read before resetState clears the job, and the device
                // replacement below runs after the lock is released.
                newGuid = migrationRestoreJob.getSourceId();
                resetState();
            }
        }

        if (newGuid != null) {
            // don't replace the device id if we're adopting a device
            boolean adoptionInProgress = serviceModel.getReplaceDeviceModel().isInProgress();
            if (!adoptionInProgress) {
                Enum<?> replaceDeviceError = uiController.replaceDevice(newGuid);
                // A replacement error is only logged; the restore state has already been reset at
                // this point.
                if (replaceDeviceError != null) {
                    log.error("Unable to replace device, error={}", replaceDeviceError);
                }
            }
        }
    }

    @Override
    public Enum<?> startImport(RestoreJob restoreJob, String userNameArgsString) {
        // This status check and the move to Importing are made under statusMonitor; when called
        // from modelChanged, the lock is already held.
        synchronized (statusMonitor) {
            // Imports are rejected unless a profile is being chosen, which also stops a second
            // import once the state is Importing.
            if (status != Status.ChoosingUserProfile) {
                log.warn("Cannot start user profile import job. Service is not in the {} state. CurrentState: {}, restoreJob: {}",
                        Status.ChoosingUserProfile, status, restoreJob);
                return CPErrors.Migration.IMPORT_FAILED;
            }
            setState(Status.Importing, restoreJob);
        }
        log.trace("User profile selection completed.  Starting user profile import job.");
        // When called from outside, the lock is released before this call, so other state changes
        // may happen while the import starts; a false result marks Import_Failed and tells the UI.
        boolean started = migrationService.importSettings(userNameArgsString);
        if (!started) {
            log.warn("Unable to restore migration job: failed to run, restoreJob={}", restoreJob);
            setState(Status.Import_Failed, restoreJob);
            uiController.sendMigrationImportStopped(CPErrors.Migration.IMPORT_FAILED);
            return CPErrors.Migration.IMPORT_FAILED;
        }
        return null;
    }

    
    @Override
    public void cancelRestore() {
        if (isStopped()) {
            log.trace("Did not cancel the RestoreJob: service is stopped");
            return;
        }
        synchronized (statusMonitor) {
            // The queued job is removed and the model saved only while a restore is running; in
            // any other state the call just resets to Stopped.
            if (status == IMigrationRestoreService.Status.Restoring) {
                log.info("Service was told to cancel the restoreJob.  Removing restoreJob={}", migrationRestoreJob);
                serviceModel.getRestoreQueue().remove(migrationRestoreJob.getRestoreId());
                serviceModel.save();
            }
            log.trace("Resetting the state to STOPPED. RestoreJob = {}", migrationRestoreJob);
            setState(IMigrationRestoreService.Status.Stopped, null);
            // The cancelled notice goes to the UI whatever the prior state was.
            uiController.sendMigrationRestoreStopped(CPErrors.Migration.RESTORE_CANCELED);
        }
    }
    
    @Override
    public boolean isStopped() {
        return stopped;
    }
}
