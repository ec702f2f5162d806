/*
 * Runs user-settings migration jobs one at a time and reports how they end. backup() and
 * importSettings() both go through startJob, which checks under the static status lock that no job
 * is running, builds a USMT runner from config, model and path helpers, sets the status to busy
 * and submits a UsmtWorker; the worker always sets the status back to Stopped when it finishes. A
 * successful backup saves the new MIG file path, adds the backup folder to the highest-priority
 * backup set and sends a MigrationFileStatus message. A later FileBackupDoneEvent for that same
 * path sends a MigrationFileBackupStatus message.
 */
package com.ixlatra.service.migration;

import com.amazonaws.util.StringUtils;
import com.ixlatra.common.CPErrors;
import com.ixlatra.common.config.MigrationConfig;
import com.ixlatra.common.config.ServiceConfig;
import com.ixlatra.service.CpsFolders;
import com.ixlatra.service.IServiceConfig;
import com.ixlatra.service.backup.IBackupController;
import com.ixlatra.service.event.AuthorizedEvent;
import com.ixlatra.service.model.IServiceModel;
import com.ixlatra.service.ui.UIController;
import com.renrilin.backup.config.BackupSetConfig;
import com.renrilin.backup.event.IBackupListener;
import com.renrilin.backup.event.backup.FileBackupDoneEvent;
import com.renrilin.backup.manifest.IFileVersion;
import com.renrilin.config.ConfigItem;
import com.renrilin.config.item.PathSetConfigItem;
import com.renrilin.event.IListener;
import com.renrilin.io.FileUtility;
import com.renrilin.io.path.Path;
import com.renrilin.io.path.PathSet;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.os.ICPNative;
import com.renrilin.protos.shared.migration.SystemMigrationMessages;
import com.renrilin.service.AuthScope;
import com.renrilin.service.ServiceProxy;
import com.renrilin.service.peer.AuthorityMessenger;
import com.renrilin.service.peer.PeerService;
import com.renrilin.service.storage.UniversalStorageService;
import com.renrilin.utils.Os;
import com.renrilin.utils.SystemProperties;
import com.renrilin.utils.Time;
import com.renrilin.watcher.SystemWatcher;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.base.Stopwatch;
import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;
import com.google.common.util.concurrent.AbstractIdleService;
import com.google.inject.Inject;

import java.io.File;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

@AuthScope
public class MigrationService extends AbstractIdleService implements IMigrationService, IBackupListener {

    private static final Logger log = LoggerFactory.getLogger(MigrationService.class, "MIG_SERVICE::");

    @Inject
    private  UniversalStorageService universalStorageService;

    @Inject
    private  EventBus eventBus;

    @Inject
    private  IServiceModel serviceModel;

    @Inject
    private  IServiceConfig serviceConfig;

    @Inject
    private  IBackupController backupController;

    @Inject
    private  UIController uiController;

    @Inject
    private ICPNative icpNative;

    @Inject
    private AuthorityMessenger messenger;

    @Inject
    private  PeerService peerService;

    @Inject
    private IMigrationRestoreService migrationRestoreService;

    @Inject
    private ServiceProxy serviceProxy;

    /**
     * Universal storage key for the full path of the MIG file from the last successful backup job.
     * It is read at startup and written by UsmtWorker.
     */
    private static final String MIGRATION_LAST_SCANSTATE_SUCCESS_OUTPUT_PATH = "LAST_SCANSTATE_SUCCESS_OUTPUT_DIR";
    /**
     * Universal storage key for the time in milliseconds of the last backup run that returned a
     * result, whether it succeeded or failed.
     */
    private static final String MIGRATION_LAST_SCANSTATE_ATTEMPT_MS = "LAST_SCANSTATE_ATTEMPT_MS";
    /**
     * Used by getFrequency when the migration config has no frequency value.
     */
    static final int DEFAULT_FREQUENCY = 3;

    //=======================
    // Internals
    //
    private static final Object statusMonitor = new Object();
    /**
     * Static, so every instance shares one job state, and it is read and written only under
     * statusMonitor. Stopped means no job is running, and only then does startJob accept a new
     * one.
     */
    private static Status status = Status.Stopped;

    /**
     * The default constructor makes a single-thread executor, so submitted jobs run one after
     * another. shutDown interrupts this executor.
     */
    private final ExecutorService worker;
    private final IUsmtFactory usmtFactory;
    private final MigrationScheduler migrationScheduler;
    private final MigrationUtilService migrationUtilService;
    /**
     * Set by shutDown and checked by startJob, so no new job starts after shutdown has begun.
     */
    private volatile boolean stopped;
    private IListener backupDoneListener;
    /**
     * Stays empty until the startup loader thread or a successful backup sets it. While it is
     * empty, handleEvent never sends a backup status message.
     */
    private volatile Optional<String> lastCreatedMigFilePath = Optional.empty();

    /**
     * Registers the scheduler as a system check here, and shutDown removes it again.
     */
    MigrationService() {
        usmtFactory = new USMT.UsmtFactory();
        this.migrationScheduler = new MigrationScheduler(this);
        this.migrationUtilService = new MigrationUtilService();
        this.worker = Executors.newSingleThreadExecutor();
        SystemWatcher.addSystemCheck(this.migrationScheduler);
    }

    /**
     * Lets tests supply the USMT factory, the util service and the executor. A null util service
     * throws IllegalArgumentException once the fields have been assigned.
     */
    MigrationService(IUsmtFactory factory,MigrationUtilService migrationUtilService, ExecutorService worker) {
        usmtFactory = factory;
        this.migrationScheduler = new MigrationScheduler(this);
        this.migrationUtilService = migrationUtilService;
        this.worker = worker;
        Preconditions.checkArgument(migrationUtilService != null);
        SystemWatcher.addSystemCheck(this.migrationScheduler);
    }

    /**
     * The stored MIG path loads on a background thread, so startUp does not wait for universal
     * storage. Registering on the event bus is what lets onAuthorized receive events.
     */
    @Override
    protected void startUp() throws Exception {
        log.debug("STARTING");
        var sw = Stopwatch.createStarted();
        initializeLastCreatedMigFilePath();
        eventBus.register(this);
        log.info("STARTED Migration Service in {}", sw);
    }

    /**
     * The backup listener is added only after authorization. The returned handle is kept so
     * shutDown can remove the listener.
     */
    @Subscribe
    public void onAuthorized(AuthorizedEvent event) {
        this.backupDoneListener = backupController.addBackupListener(this);
    }

    /**
     * Sets stopped before interrupting the worker, so startJob refuses new jobs from then on. It
     * waits up to five seconds for a running job. If that wait is interrupted, it is ignored and
     * the rest of the teardown still runs.
     */
    @Override
    protected void shutDown() throws Exception {
        log.debug("STOPPING");
        var sw = Stopwatch.createStarted();

        stopped = true;
        worker.shutdownNow();
        try {
            worker.awaitTermination(5L, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
        }

        SystemWatcher.removeSystemCheck(this.migrationScheduler);
        eventBus.unregister(this);
        if (backupDoneListener != null) {
            backupController.removeBackupListener(this.backupDoneListener);
        }
        log.info("STOPPED Migration Service in {}", sw);
    }

    /**
     * The thread blocks until the storage service is running and then replaces the field with the
     * stored value, which may be empty. It is a daemon thread, so it does not keep the JVM alive
     * if the service never starts.
     */
    void initializeLastCreatedMigFilePath() {
        Thread newThread = new Thread(() -> {
            serviceProxy.awaitRunning(this.universalStorageService);
            this.lastCreatedMigFilePath = this.universalStorageService.getPropertyString(MIGRATION_LAST_SCANSTATE_SUCCESS_OUTPUT_PATH);

            log.debug("Loaded the lastCreatedMigFilePath from UniversalStorage. lastCreatedMigFilePath = {}", lastCreatedMigFilePath.orElse("NO_VALUE_FOUND_IN_UNIVERSAL_STORAGE"));
        });
        newThread.setDaemon(true);
        newThread.start();
    }

    /**
     * UsmtBin holds the system property name for the USMT binaries directory. When the property is
     * unset, the relative default "./USMT" is used.
     */
    public enum Properties {

        UsmtBin("c42.user.migration.usmtBinPath", "./USMT");

        private final String name;
        private final String defaultValue;

        Properties(String name, String defaultValue) {
            this.name = name;
            this.defaultValue = defaultValue;
        }

        public String getValue() {
            return SystemProperties.getOptional(name, defaultValue);
        }

        public String getName() {
            return name;
        }

        public String getDefaultValue() {
            return defaultValue;
        }
    }

    MigrationUtilService getMigrationUtilService() {
        return this.migrationUtilService;
    }

    /* (non-Javadoc)
     * @see com.ixlatra.service.migration.IMigrationService#getStatus()
     */
    @Override
    public Status getStatus() {
        synchronized (statusMonitor) {
            return status;
        }
    }

    void setStatus(Status s) {
        synchronized (statusMonitor) {
            MigrationService.status = s;
        }
    }

    /* (non-Javadoc)
     * @see com.ixlatra.service.migration.IMigrationService#backup()
     */
    @Override
    public boolean backup() {
        return startJob(USMT.JobType.Backup, null);
    }

    @Override
    public boolean importSettings(String userProfileLoadStateArgs) {
        Preconditions.checkArgument(userProfileLoadStateArgs != null);
        return startJob(USMT.JobType.Import, userProfileLoadStateArgs);
    }

    /**
     * The whole method holds statusMonitor, so checking for Stopped and setting the busy status
     * happen as one step. If two callers race, only the first gets true. It returns false when a
     * job is already running or the service has been stopped.
     */
    private boolean startJob(USMT.JobType jobType, String userProfileLoadStateArgs) {
        synchronized (statusMonitor) {
            boolean started = false;

            if (status == Status.Stopped) {
                if (isStopped()) {
                    log.warn("Cannot start {} migration job, service is stopped", jobType);
                    return false;
                }

                log.info("Starting user migration job {}", jobType);
                MigrationConfig migrationConfig = serviceConfig.getConfig().migrationConfig;
                String usmtDir = Properties.UsmtBin.getValue();
                String configXml = this.serviceModel.getModel().getMigrationCoreConfigFilePath();
                List<String> customXmls = this.serviceModel.getModel().getMigrationCustomConfigFilesPaths();
                String outputDir;
                // A backup writes to a new timestamped folder such as <backup path>/usmt_12345. An
                // import uses the parent of the restore path: for <cache>/user_settings/USMT that
                // is <cache>/user_settings.
                if (jobType == USMT.JobType.Backup){
                    outputDir = getMigrationUtilService().generateBackupOutputPath();
                } else {
                    outputDir = new File(getMigrationUtilService().getRestorePath()).getParentFile().getAbsolutePath();
                }

                // Backup logs go into the job's own output folder, while import logs go to the
                // service log folder.
                String logDir = determineLogPath(jobType, outputDir);
                String customArgs = null;

                // A backup passes the configured scanstate arguments, or null if none are set. An
                // import starts from the caller's arguments and adds any configured loadstate
                // arguments after a space, for example "/ue:* /ui:..." followed by " /v:5".
                if (jobType == USMT.JobType.Backup && migrationConfig.migrationCmdLineArgsScanState.hasValue()) {
                     customArgs = migrationConfig.migrationCmdLineArgsScanState.getValue();
                } else if (jobType == USMT.JobType.Import) {
                    // If migrationCmdLineArgsLoadState has a value, append it to custom args
                    customArgs = userProfileLoadStateArgs;
                    if (migrationConfig.migrationCmdLineArgsLoadState.hasValue()) {
                        customArgs += " " + migrationConfig.migrationCmdLineArgsLoadState.getValue();
                    }
                }

                USMT usmt= usmtFactory.newUsmt(this.icpNative, this.uiController, usmtDir,
                        outputDir, logDir, configXml, customXmls, customArgs, jobType);
                // The status is set before the job is submitted, so a second call sees the job as
                // busy at once. The Future returned by submit is not kept, because call handles
                // its own errors.
                setStatus(jobType == USMT.JobType.Backup ? Status.BackingUp : Status.Restoring);
                worker.submit(new UsmtWorker(jobType, usmt));
                started = true;
            } else {
                log.info("User migration job already in progress; unable to start {}; currentStatus={}", jobType, status);
            }

            return started;
        }
    }

    protected Optional<String> getLastCreatedMigFilePath() {
        return this.lastCreatedMigFilePath;
    }

    @VisibleForTesting
    protected String determineLogPath(USMT.JobType jobType, String outputPath) {
        String logPath = jobType==USMT.JobType.Backup ? outputPath : CpsFolders.getLogFolder();
        return logPath;
    }

    @Override
    public int getFrequency() {
        // Uses the configured migration frequency when one is set, and otherwise returns 3.
        if (serviceConfig.getConfig().migrationConfig.migrationFrequency.hasValue()) {
            return serviceConfig.getConfig().migrationConfig.migrationFrequency.getValue();
        }
        return DEFAULT_FREQUENCY;
    }

    /* (non-Javadoc)
     * @see com.ixlatra.service.migration.IMigrationService#isEnabled()
     */
    @Override
    public boolean isEnabled() {
        // Returns true only on Windows and only when migrationEnabled is present and true. A
        // missing value counts as disabled.
        if (SystemProperties.isOs(Os.Windows)) {
            ConfigItem<Boolean> enabled = serviceConfig.getConfig().migrationConfig.migrationEnabled;
            return enabled.hasValue() ? enabled.getValue() : false;
        } else {
            return false;
        }
    }

    @Override
    public long getLastMigrationBackupAttemptMs() {
        // Returns 0 when no backup attempt has ever been stored.
        return universalStorageService.getPropertyLong(MIGRATION_LAST_SCANSTATE_ATTEMPT_MS).orElse(0L);
    }

    /**
     * Runs one USMT job on the worker thread, then updates storage, the backup set, the UI and the
     * authority depending on the job type and result.
     */
    class UsmtWorker implements Callable<USMTReturn> {

        final USMT.JobType jobType;
        final USMT usmt;

        UsmtWorker(USMT.JobType type, USMT usmt) {
            this.jobType = type;
            this.usmt = usmt;
        }

        /**
         * Adds the MIG location to the job's output folder, so ".../usmt_42" becomes
         * ".../usmt_42/USMT/USMT.MIG" with its separators fixed. That path is then saved to
         * storage, to lastCreatedMigFilePath and to the message. If there is no output path, all
         * three are left unchanged and false is returned.
         */
        boolean placeUsmtOutputPathInPersistantStorage(USMTReturn result, SystemMigrationMessages.MigrationFileStatus.Builder messageBuilder ) {
            if (StringUtils.hasValue(result.getUsmtOutputPath())){
                String fullMigFilePath = MigrationService.this.migrationUtilService.getMigFilePathWithFixedSeparators(result.getUsmtOutputPath());
                log.debug("SCANSTATE job successful. Path to newly created MIG file = {}, result = {}", fullMigFilePath, result);
                MigrationService.this.universalStorageService.setPropertyString(MIGRATION_LAST_SCANSTATE_SUCCESS_OUTPUT_PATH, fullMigFilePath);

                lastCreatedMigFilePath = Optional.ofNullable(fullMigFilePath);
                messageBuilder.setMigrationFilePath(fullMigFilePath);
                return true;
            } else {
                log.warn("USMT job completed successfully, but no output path was found. Unable to determine if the created MIG file was backed up. jobType = {}, result = {}",
                        jobType, result);
                return false;
            }
        }

        @Override
        public USMTReturn call() {
            USMTReturn result = null;

            try {
                if (jobType == USMT.JobType.Import) {
                    // An import tells the UI it has started before USMT runs. A backup first
                    // prunes old local folders so the new folder fits within the kept count.
                    uiController.sendMigrationImportStarted(null);
                } else if (jobType == USMT.JobType.Backup) {
                    getMigrationUtilService().pruneLocalMigFileVersions();
                }

                result = usmt.runJob();

                if (jobType == USMT.JobType.Backup) {

                    // The attempt time is stored after every backup run that returns, success or
                    // not. It is not stored if runJob throws.
                    universalStorageService.setPropertyLong(MIGRATION_LAST_SCANSTATE_ATTEMPT_MS, Time.getNowInMillis());

                    // Send migration file status message to authority
                    SystemMigrationMessages.MigrationFileStatus.Builder messageBuilder = createMigrationFileStatusMessageBuilder();

                    if (result.isSuccess()) {
                        log.debug("USMT job successful, updating config and backupset; jobType={}, result={}", jobType, result);
                        ServiceConfig config = serviceConfig.getConfig();
                        // The MIG path is saved before the backup folder is added to the backup
                        // set. The boolean result of the call is not checked.
                        placeUsmtOutputPathInPersistantStorage(result, messageBuilder);
                        addPathToBackupSet(config);
                    } else {
                        log.warn("USMT job failed, deleting temp dir; jobType={}, result={}, tempDir={}", jobType, result, usmt.outputDir);
                        // A failed backup leaves no partial output, because its whole output
                        // folder is deleted.
                        File file = new File(usmt.outputDir);
                        FileUtility.deleteAll(file, true, true);
                    }

                    messageBuilder.setTimestamp(Time.getNowInMillis());
                    messageBuilder.setSuccess(result.isSuccess());
                    messageBuilder.setUsmtCode(result.getCode());
                    messageBuilder.setUsmtMessage(result.getMessage());

                    // The status message is sent only while logged in to the authority. Otherwise
                    // only a warning is logged.
                    if (peerService.isCPCLoggedIn()) {
                        SystemMigrationMessages.MigrationFileStatus message = messageBuilder.build();
                        log.debug("Attempting to send MigrationFileStatus message to Authority server. message = {}", message);
                        messenger.safeSendMessage(message);
                    } else {
                        log.warn("Unable to send MigrationFileStatus message to authority. The endpoint is not currently connected to the Authority.");
                    }
                } else if (jobType == USMT.JobType.Import) {
                    // The error stays null on success. The restore service and the UI receive the
                    // same error value.
                    Enum<?> error = null;
                    if (result.isSuccess()) {
                        log.debug("USMT job successful; jobType={}, result={}", jobType, result);
                    } else {
                        log.warn("USMT job failed; jobType={}, result={}", jobType, result);
                        error = CPErrors.Migration.IMPORT_FAILED;
                    }
                    migrationRestoreService.setCompleted(error);
                    uiController.sendMigrationImportStopped(error);
                }
            } catch (Exception e) {
                log.error("Failed to run the migration job successfully; jobType={}, usmt={}", jobType, usmt, e);
                if (jobType == USMT.JobType.Import) {
                    migrationRestoreService.setCompleted(CPErrors.Migration.IMPORT_FAILED);
                    uiController.sendMigrationImportStopped(CPErrors.Migration.IMPORT_FAILED);
                }
            } finally {
                // Runs on every path, including exceptions, so the next startJob call can begin.
                setStatus(Status.Stopped);
                log.info("USMT job finished; result={}", result);
            }

            return result;
        }

        /**
         * Adds the parent backup folder, not the job's timestamped folder, and only if that set
         * does not already select it. The config is saved and the set is rescanned even when
         * nothing was added.
         */
        void addPathToBackupSet(ServiceConfig config) {
            Path expectedBackupPath = new Path(new File(getMigrationUtilService().getBackupPath()));

            BackupSetConfig backupSet = config.serviceBackup.backup.backupSets.getHighestPriorityBackupSet();
            PathSetConfigItem pathSet = backupSet.backupPaths.pathSet;
            if (!pathSet.getValue().getAllSelectedPaths().contains(expectedBackupPath)) {
                pathSet.addPath(expectedBackupPath);
                log.debug("Added migration path to backup set; expectedBackupPath={}", expectedBackupPath);
            }
            serviceConfig.saveConfig();
            backupController.getBackupController().getBackupSetsManager().rescan(false, true, backupSet.getId());
        }
    }

    /**
     * Package-private so a test subclass can return its own builder.
     */
    SystemMigrationMessages.MigrationFileStatus.Builder createMigrationFileStatusMessageBuilder() {
        return SystemMigrationMessages.MigrationFileStatus.newBuilder();
    }

    /**
     * Returns true if {@link #shutDown()} has been called
     */
    public boolean isStopped() {
        return stopped;
    }

    /**
     * Called for each backed-up file. A message is sent only when the file's source path equals
     * the last created MIG path according to compareSafePaths. Nothing happens while that path is
     * empty.
     */
    public void handleEvent (FileBackupDoneEvent event) {
        IFileVersion fv = event.getFileVersion();
        String fileSourcePath = fv.getBackupFile().getSourcePath();
        this.getLastCreatedMigFilePath()
            .filter(path -> FileUtility.compareSafePaths(fileSourcePath, path) == 0)
            .ifPresent(this::sendMigrationFileBackupStatusMessage);
    }

    /**
     * The message carries only the backed-up file path. When not logged in to the authority, the
     * message is dropped and a warning is logged.
     */
    protected void sendMigrationFileBackupStatusMessage(String backedUpFilePath) {
        SystemMigrationMessages.MigrationFileBackupStatus.Builder messageBuilder = SystemMigrationMessages.MigrationFileBackupStatus.newBuilder();
        messageBuilder.setMigrationFilePath(backedUpFilePath);

        SystemMigrationMessages.MigrationFileBackupStatus message = messageBuilder.build();

        if ( peerService.isCPCLoggedIn()) {
            log.debug("Attempting to send MigrationFileBackupStatus message to Authority server. message = {}", message);
            messenger.safeSendMessage(message);
        } else {
            log.warn("Unable to send MigrationFileBackupStatus message to authority. The endpoint is not currently connected to the Authority.");
        }
    }
}
