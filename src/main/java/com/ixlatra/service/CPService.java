/*
 * Runs the backup service as one long-lived process. main records the single instance, installs a
 * shutdown hook, starts the service and then blocks until the service is stopped. start() builds
 * the common folders, config, history log, model, identity, command executor and file copier, then
 * the handlers (upgrades, UI socket, patches, backup controller, peers, Guice runtime); stop and
 * restart tear these down in reverse order. A static lock guards the instance and the running flag
 * that main waits on. Login state moves through authorize, changeLicense and deauthorize: each
 * updates the model and keys, then has licenseChanged pass the license on to the backup and the
 * licensed-feature services.
 */
package com.ixlatra.service;

import com.ixlatra.service.backup.BackupController;
import com.ixlatra.service.peer.PeerController;
import com.ixlatra.service.ui.UIController;
import com.renrilin.messaging.peer.PeerLayer;
import com.ixlatra.common.SecurityKey;
import com.ixlatra.common.cpc.message.CPCVersionResponseMessage2;
import com.ixlatra.service.model.ServiceKeys;
import com.ixlatra.service.peer.Authorizer;
import com.ixlatra.service.peer.CPCReceiver;
import com.ixlatra.service.peer.ConfigUpdater;
import com.ixlatra.service.upgrade.DownloadManager;
import com.ixlatra.service.upgrade.PatchManager;
import com.renrilin.backup.DataKey;
import com.renrilin.backup.SecureDataKey;
import com.renrilin.backup.SecurityKeyType;
import com.google.common.eventbus.EventBus;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.ixlatra.service.ui.http.HttpTokenAuthorizer;
import com.renrilin.backup.event.IBackupListener;
import com.renrilin.event.IListener;
import com.renrilin.service.LegacyMessageReceiptExecutor;
import com.renrilin.service.MessageReceiptExecutor;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import com.ixlatra.service.model.RestoreJobQueue;
import com.ixlatra.service.model.IServiceModel;
import com.ixlatra.service.backup.IBackupController;
import com.renrilin.service.app.IServiceLifecycle;
import com.renrilin.service.peer.IDefaultMessenger;
import com.ixlatra.service.model.Model;
import com.ixlatra.service.model.SocialNetworkModel;
import com.ixlatra.service.model.ReplaceDeviceModel;
import com.google.inject.Guice;
import com.ixlatra.common.filetransfer.FileTransferService;
import com.ixlatra.service.upgrade.UpgradeManager;
import com.ixlatra.service.upgrade.UpgradeModule;
import com.renrilin.engine.v3.V3EngineModule;
import com.renrilin.messaging.Location;
import io.netty.handler.traffic.GlobalTrafficShapingHandler;
import java.net.InetAddress;
import com.google.inject.multibindings.Multibinder;
import com.ixlatra.service.migration.IMigrationRestoreService;
import com.ixlatra.service.migration.IMigrationService;
import com.ixlatra.service.migration.MigrationRestoreService;
import com.ixlatra.service.migration.MigrationService;
import com.renrilin.service.IAuthorizedService;
import com.renrilin.service.maxheapmemory.MaxHeapMemoryService;
import com.ixlatra.common.CPConstant;
import com.ixlatra.common.CPErrors;
import com.ixlatra.common.SystemUpgrade;
import com.ixlatra.common.Computer;
import com.ixlatra.common.IBackupApp;
import com.ixlatra.common.User;
import com.ixlatra.common.command.CommandExecutor;
import com.ixlatra.common.command.CommandResult;
import com.ixlatra.common.command.ServiceCommand;
import com.ixlatra.common.config.ServiceConfig;
import com.ixlatra.common.io.FileCopierWorker;
import com.ixlatra.service.history.HistoryLogger;
import com.ixlatra.service.model.ServiceModel;
import com.renrilin.backup.IBackupManager;
import com.renrilin.os.CommonFolders;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.watcher.SystemWatcher;

import java.io.File;
import java.util.List;

/**
 * The backup service: its start ({@link #main(String[])}) creates and starts the parts of the service, then runs
 * until {@link #stop()} is called or the process is interrupted (Ctrl-C), and ends them cleanly.
 */
public class CPService implements IBackupApp, IServiceConfig, IServiceModel, IBackupController, IStartupEnvironmentProvider, IServiceLifecycle, IDefaultMessenger,
        com.renrilin.service.license.ILicenseProvider {

    private static final Logger log = LoggerFactory.getLogger(CPService.class);

    static {
        // a licence keeps its permissions by their names: the permission classes that resolve them
        com.renrilin.perm.PermissionUtils.init(com.renrilin.perm.C42PermissionBase.Admin.class,
                com.renrilin.backup.C42PermissionBackup.Backup.class, com.renrilin.backup.C42PermissionBackup.Source.class);
    }

    /**
     * Guards instance and running, and is the monitor that waitForStop waits on and shutdown
     * notifies.
     */
    private static final Object lock = new Object();
    /**
     * Set in main before start runs, so stop() and the shutdown hook can reach a service that is
     * still starting; stop() clears it.
     */
    private static CPService instance;

    /**
     * True only from the end of a successful start until the next shutdown; waitForStop loops on
     * it.
     */
    private boolean running;

    private ServiceConfig config;

    private ServiceModel model;

    /**
     * Loaded in start and replaced by setupNewIdentity; getGuid and everything that depends on it
     * read the current value.
     */
    private ComputerUniqueId identity;

    private CommandExecutor commandExecutor;

    private FileCopierWorker fileCopier;

    public static String getAppBaseName() {
        return CPConstant.C42_APP_BASE_NAME;
    }

    public ServiceConfig getConfig() {
        return config;
    }

    public ServiceModel getModel() {
        return model;
    }

    public ComputerUniqueId getComputerUniqueId() {
        return identity;
    }

    public long getGuid() {
        return identity.getGuid();
    }

    /**
     * The typed commands of the service (ServiceCommand's names), as the UI's command requests run them.
     */
    public CommandExecutor getCommandExecutor() {
        return commandExecutor;
    }

    /**
     * The worker that runs the model's copy jobs (manifest moves).
     */
    public FileCopierWorker getFileCopier() {
        return fileCopier;
    }

    /**
     * Runs the typed commands (comma separated, each with its arguments) through the command registry, as the UI's
     * command requests and the authority's service commands do, and logs their results.
     */
    public List<CommandResult> runCommand(String commands) {
        // Parsing and splitting are left to the executor; each result is logged on its own line
        // before the list is returned.
        final List<CommandResult> results = commandExecutor.runAll(commands);
        for (CommandResult result : results) {
            log.info("Command {}", result);
        }
        return results;
    }

    /**
     * Saves the config after the service changed it, with a new config date so the authority takes it.
     */
    public void saveConfig() {
        // Passes true, so this form always advances the config date.
        config.save(true);
    }

    public long getMyGuid() {
        return getGuid();
    }

    public Computer getMyComputer() {
        return model.getSocial().getMyComputer();
    }

    public Computer getComputer(long guid) {
        return model.getSocial().getComputer(guid);
    }

    /** The authority's computer in the social model. */
    public Computer getCPC() {
        return model.getSocial().getCPC();
    }

    public User getMyUser() {
        return model.getSocial().getMyUser();
    }

    public User getUser(int userId) {
        return model.getSocial().getUser(userId);
    }

    public boolean isListenForBackup() {
        return config.servicePeer.listenForBackup.getValue();
    }

    /**
     * The backup controller (null until the start has made it).
     */
    public BackupController getBackup() {
        return backupController;
    }

    /** True while a system upgrade runs (the handlers then refuse logins, deauthorizes and guid changes). */
    public boolean isUpgrading() {
        return SystemUpgrade.isUpgrading();
    }

    /** The app code this program gives the authority at login: the service's. */
    public String getAppCode() {
        return CPConstant.AppCode.CPS;
    }

    /** Logs this computer's ids (the "dump" command, which then logs the model and the identity in full). */
    public void logIds() {
        final User me = getMyUser();
        // The user and the authority computer may still be unknown (no social network yet); they
        // are then logged as null instead of failing.
        log.info("Ids: guid={}, userId={}, cpcGuid={}", getGuid(), me != null ? me.getUserId() : null, getCPC() != null ? getCPC().getGuid() : null);
    }

    /** Deauthorizes this computer (the authority or the user ended its authorization), keeping its identity. */
    public void deauthorize() {
        // No new guid, no deactivation and no reauthorize error: the identity and the archive
        // cache are both kept.
        deauthorize(null, false, null, "deauthorize");
    }

    public void deauthorize(CPErrors.Reauthorize error, String reason) {
        deauthorize(null, false, error, reason);
    }

    /**
     * Ends the authorization for the reason given: the backup stops and is torn down (a start sets it up again only
     * once authorized), the model forgets the login and the licence and keeps the reauthorize error (saved), and the
     * licence's users and the desktops hear of it. The backup keys stay, for the next login to take up (authorize).
     * Deactivated (the old identity's archives end), the backup's cache of those archives goes too. With a new guid,
     * this computer then takes a new identity under it.
     */
    public void deauthorize(Long newGuid, boolean deactivate, CPErrors.Reauthorize error, String reason) {
        log.info("Deauthorize, reason={}, error={}, newGuid={}, deactivate={}", reason, error, newGuid, deactivate);
        // The backup controller is null until startHandlers creates it, and stop/tearDown run only
        // on a backup that was set up.
        if (backupController != null && backupController.isSetUp()) {
            backupController.stop();
            backupController.tearDown();
        }
        if (deactivate) {
            // The whole archive cache folder named in the config is deleted, not just this
            // identity's part of it.
            com.renrilin.io.FileUtility.deleteAll(new File(config.serviceBackup.backup.cachePath.getValue()));
        }
        // The error is stored before model.deauthorize() runs; the no-argument deauthorize()
        // stores null here.
        model.getAppState().setReauthorizeError(error);
        model.deauthorize();
        if (newGuid != null) {
            // The new identity is built only after the model has dropped its login, and before
            // licenseChanged, so listeners see the model under the new identity.
            setupNewIdentity(newGuid);
        }
        // Called after the model update, so the licensed-feature service receives
        // model.getLicense() as it is after deauthorization.
        licenseChanged();
        if (ui != null) {
            ui.sendComputerLicense(false);
        }
    }

    /** A new identity under the given guid, written to the identity file; the social model is rebuilt around it. */
    public void setupNewIdentity(Long newGuid) {
        // create writes the identity file; the social model is then rebuilt from the same config
        // and the new identity.
        identity = ComputerUniqueId.create(CpsFolders.getIdentityFile(), newGuid);
        model.initSocial(config, identity);
        model.getSocial().reset(); // rebuilt around the new identity
        // Saved at once, so the rebuilt social model is on disk even if the service stops next.
        model.save();
    }

    /**
     * Saves the config; a config date is added when the change is this computer's (ConfigUpdater stores the date the
     * authority gave, so it adds none). The second flag is the authority's part (ConfigUpdater sends the config
     * itself): the file is saved the same either way.
     */
    public void saveConfig(boolean incrementConfigDate, boolean sendToAuthority) {
        config.save(incrementConfigDate);
    }

    /**
     * The license the authority gave (an account change): kept in the model with the password, saved; the desktops
     * learn it and the backup takes it.
     */
    public void changeLicense(com.renrilin.auth.ILicense license, String password, boolean localLicense) {
        log.info("License changed: {}", license);
        model.changeLicense(license, password, localLicense);
        if (ui != null) {
            // The UI hears of the change before the backup and the features take the new license,
            // the reverse of deauthorize's order.
            ui.sendComputerLicense(false);
        }
        licenseChanged();
    }

    /**
     * The licence the service holds is new (its start, an authorization, a change, a deauthorize): a set-up backup
     * and the licensed features take it, and the services that follow them hear of it.
     */
    private void licenseChanged() {
        // Like deauthorize, this skips a backup controller that is missing or not set up.
        if (backupController != null && backupController.isSetUp()) {
            backupController.licenseChanged();
        }
        // The injector exists only once startHandlers has created it; until then only the backup
        // part runs. Guava's EventBus delivers the post to its subscribers on the calling thread.
        if (injector != null) {
            injector.getInstance(com.renrilin.licensedfeature.LicensedFeatureService.class).setLicense(model.getLicense());
            eventBus.post(new com.ixlatra.service.event.LicensedFeaturesUpdatedServiceEvent());
        }
    }

    /**
     * ILicenseProvider: whether the licence the service holds (the model's) grants the security tools; the unpaid
     * licence does not.
     */
    public boolean hasSecurityToolsPermission() {
        final com.renrilin.auth.ILicense license = model.getLicense();
        // A model with no license yields false.
        return license != null && license.isAuthorized(com.renrilin.licensedfeature.LicensedFeature.SECURITY_TOOLS);
    }

    /** The app's state to the log (DumpCommand "all"): the model (with its app state) and the identity. */
    public void writeAppLog() {
        model.log();
        log.info("Identity: {}", identity);
    }

    /**
     * Start-menu entries are an installer's (Windows/macOS); no installer or launcher in this build makes any, so
     * there is none to add or remove (CleanCommand, ServiceCommand uninstall).
     */
    public void configureStartMenu(boolean add) {
        log.info("No start menu entries to {}", add ? "add" : "remove");
    }

    public static void main(String[] args) {
        // A fresh object each run; restart() reuses it, so fields such as runtime survive a
        // restart.
        final CPService service = new CPService();
        synchronized (lock) {
            instance = service;
        }
        // The hook calls the static stop(); after a normal stop, instance is already null and the
        // hook does nothing.
        Runtime.getRuntime().addShutdownHook(new Thread(CPService::stop, "CPService-shutdown"));
        // the parts' java.util.logging lines go to log4j2's appenders (log/service.log) with its own lines
        org.apache.logging.log4j.jul.Log4jBridgeHandler.install(true, null, true);
        try {
            // Checked exceptions from the handlers arrive wrapped in IllegalStateException, so
            // this catch sees every start failure from startHandlers.
            service.start();
        } catch (RuntimeException e) {
            log.error("CPService failed to start, " + e, e);
            System.exit(1); // the parts already started stop in the shutdown hook
        }
        // The main thread stays here until shutdown clears running; an interrupt also ends the
        // wait.
        service.waitForStop();
    }

    /**
     * Starts the parts of the service.
     */
    public void start() {
        log.info("CPService starting, java={} {}", System.getProperty("java.version"), System.getProperty("os.name"));
        // The common data folder is the base for conf and, by default, the log folder (its "log"
        // subfolder).
        final String commonData = CommonFolders.getCommonData(getAppBaseName());
        final File conf = new File(commonData, "conf");
        // CpsFolders must be initialized before the model, identity and copy-job files are located
        // further down.
        CpsFolders.init(commonData, CommonFolders.getLogFolder(getAppBaseName(), new File(commonData, "log").getPath()), conf.toPath());
        // Created before the config is built, so a later save has a folder to write into.
        conf.mkdirs();
        config = new ServiceConfig(new File(conf, ServiceConfig.CONFIG_ID + ".xml"), getAppBaseName());
        try {
            config.load(getAppBaseName());
        } catch (Exception e) {
            // A failed load is only logged, and the service goes on with the config as
            // constructed.
            log.warn("Unable to load the config, " + e, e);
        }
        try {
            // The history log path comes from the config just loaded, so a failed config load also
            // affects where history goes.
            HistoryLogger.init(config.historyLog.getValue());
        } catch (Exception e) {
            log.warn("Unable to open the history log, " + e, e);
        }
        model = ServiceModel.load(CpsFolders.getModelFile());
        identity = ComputerUniqueId.load(CpsFolders.getIdentityFile());
        // The social model needs both the config and the identity, hence this order after both are
        // loaded.
        model.initSocial(config, identity);
        commandExecutor = new CommandExecutor(this, ServiceCommand.class);
        fileCopier = new FileCopierWorker(model.getCopyQueue());
        // Started before the handlers, so queued copy jobs from the previous run resume right
        // away.
        fileCopier.start();
        final boolean restart;
        try {
            restart = startHandlers();
        } catch (Exception e) {
            // Any handler failure becomes unchecked and ends start; main then exits with status 1.
            throw new IllegalStateException("Unable to start the service, " + e, e);
        }
        SystemWatcher.start();
        synchronized (lock) {
            instance = this;
            // Both are set under the lock together: waitForStop sees running only for an instance
            // that finished starting.
            running = true;
        }
        log.info("CPService started");
        if (restart) {
            // Must come after instance is set above, because restart() does nothing unless
            // instance is this. It runs on its own thread, which waits for the lock.
            restart();
        }
    }

    void waitForStop() {
        synchronized (lock) {
            // The loop re-checks running after each wakeup, so a spurious wakeup or a restart's
            // brief stop does not end main.
            while (running) {
                try {
                    lock.wait();
                } catch (InterruptedException e) {
                    // The interrupt flag is restored and main returns without shutting the service
                    // down.
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
    }

    /**
     * Stops the running service, if any; its main then returns.
     */
    public static void stop() {
        final CPService service;
        synchronized (lock) {
            service = instance;
            // Clearing instance under the lock means that when the hook and a command both call
            // stop, only one of them shuts down; a pending restart then sees instance != this and
            // skips.
            instance = null;
        }
        if (service != null) {
            service.shutdown();
        }
    }

    private void shutdown() {
        log.info("CPService stopping");
        SystemWatcher.stop();
        // The handlers stop before the file copier, so they queue no new copy jobs after the
        // copier is gone.
        stopHandlers();
        fileCopier.stop();
        if (isCleaning()) {
            // clean deleted the copy jobs file; the copier's stop has just saved its queue there again
            CpsFolders.getFileCopierFile().delete();
        }
        // The history log closes near the end, so the lines written while stopping still reach it.
        HistoryLogger.close();
        synchronized (lock) {
            running = false;
            // Wakes main's waitForStop; during a restart this thread still holds the lock, and
            // start sets running again before main can look.
            lock.notifyAll();
        }
        log.info("CPService stopped");
    }

    /**
     * One runtime per service object: a restart stops it in stopHandlers and starts it again with
     * a new injector.
     */
    private final com.renrilin.service.ClientRuntimeService runtime = new com.renrilin.service.ClientRuntimeService();

    /** The runtime of the service's Guice services and API commands. */
    public com.renrilin.service.IClientRuntimeService getRuntime() {
        return runtime;
    }
    /** Set by `clean` (CleanCommand) just before it stops the service: the files it deleted stay deleted. */
    private static volatile boolean cleaning;

    /**
     * Restarts the service in this process (RestartCommand, ServiceCommand "restart", BackupController after an
     * OutOfMemoryError): on a thread of its own, since the caller may be one of the parts that stop, the parts stop
     * as at `stop` and start again from the config and model on disk. The lock is held throughout, so main's wait
     * finds the service running again and does not return. A service already stopped is not started again.
     */
    public void restart() {
        new Thread(() -> {
            synchronized (lock) {
                // A service already stopped with stop() has instance null (or a different
                // instance), so it is not restarted.
                if (instance != this) {
                    log.info("CPService not running, no restart");
                    return;
                }
                log.info("CPService restarting");
                shutdown();
                start();
            }
        }, "CPService-restart").start();
    }

    /**
     * CleanCommand, after deleting the app's files (identity, model, config, copy jobs) and just before stop():
     * from now on the stop must write none of them back.
     */
    public static void cleaning() {
        cleaning = true;
    }

    /** True once `clean` has deleted the app's files: the stop saves nothing (see cleaning()). */
    public static boolean isCleaning() {
        return cleaning;
    }

    /**
     * The authority authorized this computer (Authorizer after a login, register or re-authorization;
     * CPCReceiver's login answer): the model keeps the licence, the login key and the password hash (authorized,
     * authenticated), the identity the user's names, the authorization date and the data key with how it is protected
     * (the authority holds no data key under a private password, neither key for a custom key), and the backup keys
     * (ServiceKeys) take the same data key: key 1 the data key under SecurityKey.KEY1_PASSWORD, key 2 the secure data
     * key (the data key under the user's password, SecurityKey's form). With connect (a login the user or the auto
     * register asked for), the backup is set up once the keys are there and the peers of the social network connect.
     * The new guid, when the authority gave one, is already this computer's (Authorizer deauthorized onto it).
     */
    public void authorize(int userId, com.renrilin.auth.ILicense license, DataKey loginKey, DataKey dataKey,
            SecureDataKey secureDataKey, String password, boolean connect, Long authDate, Long newGuid) {
        log.info("Authorize, userId={}, license={}, connect={}, authDate={}, newGuid={}", userId, license, connect, authDate, newGuid);
        model.authorize(license, loginKey, password);
        licenseChanged();
        if (ui != null) {
            ui.sendComputerLicense(false); // the desktops learn the licence before the login's answer
        }
        // The key type follows which key arrived: a data key means AccountPassword; only a secure
        // data key means PrivatePassword; neither means CustomKey.
        final SecurityKeyType keyType = dataKey != null ? SecurityKeyType.AccountPassword
                : secureDataKey != null ? SecurityKeyType.PrivatePassword : SecurityKeyType.CustomKey;
        identity.authorize(model.getSocial().getUser(userId), dataKey, keyType, authDate);
        final ServiceKeys keys = model.getKeys();
        // Without a new secure data key, the stored key 2 is kept.
        final SecurityKey key2 = secureDataKey != null ? new SecurityKey(secureDataKey.array()) : keys.getBackupKey2();
        // Key 1 is rebuilt from a new data key. Otherwise the stored key 1 is kept only while key
        // 2 equals the stored one. Example: a private-password login whose secure key differs from
        // the stored one leaves key 1 null.
        final SecurityKey key1 = dataKey != null ? SecurityKey.buildEncryptedKey(dataKey.getRawKey(), SecurityKey.KEY1_PASSWORD)
                : key2 != null && key2.equals(keys.getBackupKey2()) ? keys.getBackupKey1() : null;
        // The private flag is false for an account password and true for a private password; for a
        // custom key it keeps its current value.
        keys.setBackupKeys(key1, key2, keyType == SecurityKeyType.AccountPassword ? false
                : keyType == SecurityKeyType.PrivatePassword || keys.isPrivateDataPassword());
        model.saveKeys();
        if (connect) {
            // Setup needs key 1; with key 1 null (as in the example above) the backup stays down
            // and the start below is skipped.
            if (backupController != null && !backupController.isSetUp() && keys.getBackupKey1() != null) {
                backupController.setUp();
            }
            if (backupController != null && backupController.isSetUp()) {
                backupController.start(); // the backup runs once it is set up
            }
            // Does nothing before the injector exists or once the services have started in this
            // run.
            startAuthorizedServices();
            model.getSocial().notifyObservers(); // PeerController adds and connects the peers
        }
    }

    /**
     * The authority's social network (Authorizer at login): the model takes the users, computers and target
     * usages, the config drops what went, and the friend alerts follow (CPCReceiver's work, which its own
     * social network message uses too).
     */
    public void updateSocialNetwork(int myUserId, java.util.Collection<User> users, java.util.Collection<Computer> computers,
            java.util.Collection<com.ixlatra.common.TargetComputerUsage> targetComputerUsages, boolean reset, boolean notifySocial) {
        // A new CPCReceiver is made for each call; the work is all in its updateSocialNetwork.
        new CPCReceiver(this).updateSocialNetwork(myUserId, users, computers, targetComputerUsages, reset, notifySocial);
    }

    private DownloadManager downloadManager;

    /**
     * The patches the authority offers (its version answer, when this computer is older): downloaded into the
     * upgrade folder (config servicePeer.upgradePath) by the DownloadManager, from the authority's download host or
     * through the peer; once they are there PatchManager applies the next one. A download that still fails after its
     * hour's wait is asked for again: the authority session is closed, and the next connect's version exchange
     * offers the patches anew.
     */
    public synchronized void downloadPatches(List<CPCVersionResponseMessage2.PatchFile> patchFiles) {
        // Made on the first offer and reused for later ones. The method is synchronized, so
        // concurrent offers cannot make two managers.
        if (downloadManager == null) {
            final File patchDir = new File(config.servicePeer.upgradePath.getValue());
            // The upgrade folder from the config is created first, so the manager always has a
            // place to download into.
            patchDir.mkdirs();
            downloadManager = new DownloadManager(new DownloadManager.IDownloadHandler() {
                public long getGuid() {
                    return CPService.this.getGuid();
                }

                public com.renrilin.peer.RemotePeer getTransferPeer() {
                    return peer.getCPC();
                }

                public String getDownloadHost() {
                    return getCPC().getAddress();
                }

                public void filesDownloaded() {
                    log.info("Patches downloaded, applying");
                    // Passes the same true argument as startHandlers does, applying the patches
                    // right after their download.
                    PatchManager.run(CPService.this, true);
                }

                public void downloadFailed() {
                    log.info("No patch downloaded, retrying later");
                }

                public void restartDownload() {
                    // Closing the session is how a retry is triggered; with no session to the
                    // authority, nothing is done.
                    final com.renrilin.peer.RemotePeer cpc = peer.getCPC();
                    if (cpc != null) {
                        cpc.disconnect();
                    }
                }
            }, patchDir);
        }
        downloadManager.start(patchFiles);
    }

    /**
     * Sends a copy of a log file (gzipped, by name in the log folder) to the authority: the send.log command with the
     * name (ServiceCommand's "send.log").
     */
    public void sendLogCopy(String logName) {
        runCommand(ServiceCommand.SEND_LOG + " " + logName);
    }

    /** The service's events for its Guice-built services (AuthorizedEvent, settings notifications...). */
    private final EventBus eventBus = new EventBus("CPService");

    /** Authorizes the requests of the UI's HTTP side (bound by UniversalModule). */
    private final HttpTokenAuthorizer httpTokenAuthorizer = new HttpTokenAuthorizer();

    /** Handles received protobuf messages off the network's threads, one at a time (in order). */
    private final MessageReceiptExecutor messageReceiptExecutor = new MessageReceiptExecutor("MessageReceipt", 1);

    /** Handles received legacy messages off the network's threads, one at a time (in order). */
    private final LegacyMessageReceiptExecutor legacyMessageReceiptExecutor = new LegacyMessageReceiptExecutor("LegacyMessageReceipt", 1);

    /** The timed work of the Guice-built services, on one daemon thread. */
    private final ScheduledExecutorService scheduledExecutorService = Executors.newSingleThreadScheduledExecutor(
            new ThreadFactoryBuilder().setNameFormat("CPServiceScheduler").setDaemon(true).build());

    public EventBus getEventBus() {
        return eventBus;
    }

    /** This computer's identity as the Guice-built services see it (its guid). */
    public IdentityInfo getIdentityInfo() {
        // Built again on each call from the current guid, so it follows setupNewIdentity.
        return new IdentityInfo(getGuid());
    }

    public HttpTokenAuthorizer getHttpTokenAuthorizer() {
        return httpTokenAuthorizer;
    }

    public MessageReceiptExecutor getMessageReceiptExecutor() {
        return messageReceiptExecutor;
    }

    public LegacyMessageReceiptExecutor getLegacyMessageReceiptExecutor() {
        return legacyMessageReceiptExecutor;
    }

    public ScheduledExecutorService getScheduledExecutorService() {
        return scheduledExecutorService;
    }

    /** IBackupController: a listener of the backup's events (the backup controller's). */
    public IListener addBackupListener(IBackupListener listener) {
        // Delegates to the backup controller, which is null until startHandlers creates it.
        return backupController.addBackupListener(listener);
    }

    /** IBackupController: removes a listener that addBackupListener gave. */
    public void removeBackupListener(IListener listener) {
        backupController.removeBackupListener(listener);
    }

    /** IServiceModel: the model's restore jobs. */
    public RestoreJobQueue getRestoreQueue() {
        return model.getRestoreQueue();
    }

    /** IServiceModel: saves the model. */
    public void save() {
        model.save();
    }

    /** IServiceModel: the users and computers this computer knows. */
    public SocialNetworkModel getSocialNetworkModel() {
        return model.getSocial();
    }

    /** IBackupController: a model the backup follows changed (the backup controller observes it). */
    public void modelChanged(Model changed) {
        // Delegates like the listener methods above, so it also needs the backup controller to
        // exist.
        backupController.modelChanged(changed);
    }

    /** IServiceModel: the model's replacement of another device. */
    public ReplaceDeviceModel getReplaceDeviceModel() {
        return model.getReplaceDeviceModel();
    }

    private PatchManager patchManager;

    /** The installer of the patches in the upgrade folder (UpgradeCommand runs it at once). */
    public synchronized PatchManager getPatchManager() {
        // Created lazily on first use; synchronized so only one manager is ever made.
        if (patchManager == null) {
            patchManager = new PatchManager(this);
        }
        return patchManager;
    }

    /**
     * The authorized services of the service layer, for the injector made at authorization (which binds their
     * scope): the Windows user-settings migration, backup and restore (they act on Windows when the config enables
     * them), the launch script's max heap following the config, and the UI connection file's certificate setting.
     */
    com.google.inject.Module authorizedServicesModule() {
        return new com.google.inject.AbstractModule() {
            @Override
            protected void configure() {
                // Each interface is bound to its implementation for injection; the multibinder set
                // below is what collects all four authorized services.
                bind(IMigrationService.class).to(MigrationService.class);
                bind(IMigrationRestoreService.class).to(MigrationRestoreService.class);
                // The set binder gathers every IAuthorizedService into one injectable Set;
                // MigrationService and MigrationRestoreService are members of the set as well as
                // targets of the bindings above.
                final Multibinder<IAuthorizedService> services = Multibinder.newSetBinder(binder(), IAuthorizedService.class);
                services.addBinding().to(MigrationService.class);
                services.addBinding().to(MigrationRestoreService.class);
                services.addBinding().to(MaxHeapMemoryService.class);
                services.addBinding().to(com.renrilin.service.uiinfo.AuthorizedUIInfoService.class);
            }
        };
    }

    private UIController ui;

    private PeerController peer;

    private BackupController backupController;

    private PeerLayer peerLayer;

    /** The peer layer's traffic shaper's timer thread, ended at the stop. */
    private ScheduledExecutorService trafficShapingExecutor;

    public BackupController getBackupController() {
        return backupController;
    }

    /** The UI socket's handler (the desktop's and the tray's requests). */
    public UIController getUI() {
        return ui;
    }

    /** The peers and the authority. */
    public PeerController getPeer() {
        return peer;
    }

    /** The peer layer as the backup engine sees it (its global send rate limit). */
    public PeerLayer getPeerLayer() {
        return peerLayer;
    }

    /** This computer's properties for the authority (Authorizer's login request): PeerController's. */
    public void addComputerProperties(java.util.Properties props) {
        peer.addComputerProperties(props);
    }

    private CPCLogHandler cpcLogHandler;

    private com.renrilin.service.security.ISecurityManager securityManager;

    /** The security tools (SecurityModule's, in the authorized injector); null while there are none. */
    public com.renrilin.service.security.ISecurityManager getSecurityManager() {
        return securityManager;
    }

    private com.google.inject.Injector injector;

    private boolean authorizedServicesStarted;

    /**
     * The handlers and the engine, joined in the order the code implies: the upgrades (the M25 upgrades, then the
     * Guice-built ones of UpgradeModule), the file transfer service, the UI socket (on loopback, the config's UI
     * port) and the patch that waits to be applied, the backup engine (BackupController), the peers with the
     * authority (PeerController, whose session hands the authority's messages to CPCReceiver) with the file transfer
     * agent, warnings to the authority (CPCLogHandler), the Guice services of UniversalModule; an authorized computer
     * then sets up its backup and starts its authorized services.
     *
     * @return true when an upgrade asked for a restart
     */
    private boolean startHandlers() throws Exception {
        // The static upgrades run first; only the UpgradeModule pass can ask for a restart.
        UpgradeManager.run(this);
        final boolean restart = new UpgradeManager().run(new UpgradeModule(this));
        FileTransferService.init();
        trafficShapingExecutor = Executors.newSingleThreadScheduledExecutor();
        // Netty's global shaper checks traffic on this executor's thread every 1000 ms; the
        // executor is kept so stopHandlers can shut it down.
        peerLayer = new PeerLayer(new GlobalTrafficShapingHandler(trafficShapingExecutor, 1000));
        // The UI socket uses the loopback host address and the port from the config's serviceUI
        // section.
        ui = new UIController(this, new Location(InetAddress.getLoopbackAddress().getHostAddress(), config.serviceUI.servicePort.getValue()));
        ui.start();
        // When the patch manager reports true, the handlers stop here: the backup controller,
        // peers and injector stay null, and start() restarts the service.
        if (PatchManager.run(this, true)) {
            return true;
        }
        backupController = new BackupController(this, null);
        // The static app references are set before the peers start, so messages that arrive from
        // the first connection onward already find this service.
        Authorizer.setApp(this);
        ConfigUpdater.setApp(this);
        peer = new PeerController(this);
        peer.start();
        // The file transfer agent joins the peer after start, on the peer object PeerController
        // made.
        peer.getPeer().addAgent(FileTransferService.getInstance().getPeerAgent());
        cpcLogHandler = new CPCLogHandler(this);
        // Added to the root java.util.logging logger, so records from every logger reach it;
        // stopHandlers removes it so a restart does not add a second one.
        java.util.logging.Logger.getLogger("").addHandler(cpcLogHandler);
        injector = Guice.createInjector(new UniversalModule(getRuntime(), this));
        getRuntime().start(injector);
        // Wires the Guice peer service to the running PeerController, which the injector did not
        // create.
        injector.getInstance(com.renrilin.service.peer.PeerService.class).setPeerController(peer, true);
        // Now that the injector exists, the licensed-feature service receives the license loaded
        // from disk.
        licenseChanged();
        // The same key-1 rule as authorize: an authorized model without key 1 starts neither the
        // backup nor the authorized services.
        if (model.isAuthorized() && model.getKeys().getBackupKey1() != null) {
            backupController.setUp();
            backupController.start();
            startAuthorizedServices();
        }
        return restart;
    }

    /**
     * The authorized services (the v3 engine's module, gated by its toggle) in the injector made at authorization,
     * which binds their scope; once per authorization.
     */
    void startAuthorizedServices() {
        // Only stopHandlers resets the flag, so the authorized services start at most once between
        // a start and the next stop.
        if (injector == null || authorizedServicesStarted) {
            return;
        }
        authorizedServicesStarted = true;
        getRuntime().authorized(injector.createChildInjector(new com.google.inject.AbstractModule() {
            @Override
            protected void configure() {
                // Binding AuthScope to singleton gives one instance per child injector, that is,
                // one for each authorized start.
                bindScope(com.renrilin.service.AuthScope.class, com.google.inject.Scopes.SINGLETON);
                bind(com.ixlatra.service.model.IDataKeyStorage.class).toInstance(model);
                // Existing objects are bound as instances: the model as data-key storage and this
                // run's backup controller as the BackupManager.
                bind(com.renrilin.backup.BackupManager.class).toInstance(backupController);
                bind(com.renrilin.engine.v3.IBackupLayerAdapter.class).to(com.renrilin.engine.v3.V3BackupAdapter.class);
                bind(com.renrilin.service.settings.ISettingsManager.class).to(com.renrilin.service.settings.SettingsManager.class);
            }
        }, authorizedServicesModule(), new V3EngineModule()));
        // Posted after the runtime has taken the child injector, so subscribers can use the
        // authorized services.
        getEventBus().post(new com.ixlatra.service.event.AuthorizedEvent());
    }

    /** The handlers stop in the reverse order of their start. */
    private void stopHandlers() {
        if (securityManager != null) {
            securityManager.tearDown();
            securityManager = null;
        }
        // The runtime stops before the flag is reset, so a following start can start the
        // authorized services again.
        getRuntime().stop();
        authorizedServicesStarted = false;
        if (cpcLogHandler != null) {
            java.util.logging.Logger.getLogger("").removeHandler(cpcLogHandler);
        }
        if (peer != null) {
            peer.stop();
        }
        if (backupController != null) {
            // Unlike deauthorize, this stops and tears down without checking isSetUp.
            backupController.stop();
            backupController.tearDown();
        }
        if (ui != null) {
            ui.stop();
        }
        if (trafficShapingExecutor != null) {
            // shutdownNow ends the traffic shaper's timer thread without waiting for scheduled
            // checks.
            trafficShapingExecutor.shutdownNow();
        }
        FileTransferService.stop();
    }

}

