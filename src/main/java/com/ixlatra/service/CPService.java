package com.ixlatra.service;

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
import com.ixlatra.service.backup.SystemSleepCheck;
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
public class CPService implements IBackupApp {

    private static final Logger log = LoggerFactory.getLogger(CPService.class);

    private static final Object lock = new Object();
    private static CPService instance;

    private boolean running;

    private ServiceConfig config;

    private ServiceModel model;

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
     * No backup manager runs in the service yet.
     */
    public IBackupManager getBackup() {
        return null;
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
        log.info("Ids: guid={}, userId={}, cpcGuid={}", getGuid(), me != null ? me.getUserId() : null, getCPC() != null ? getCPC().getGuid() : null);
    }

    /** Deauthorizes this computer (the authority or the user ended its authorization), keeping its identity. */
    public void deauthorize() {
        deauthorize(null, false, null, "deauthorize");
    }

    public void deauthorize(CPErrors.Reauthorize error, String reason) {
        deauthorize(null, false, error, reason);
    }

    /**
     * Forgets the authorization (the model's login, saved) for the reason given; with a new guid, this computer then
     * takes a new identity under it. Deactivate is the authority's part (CPCDeauthorizeRequestMessage): nothing
     * here is deactivated.
     */
    public void deauthorize(Long newGuid, boolean deactivate, CPErrors.Reauthorize error, String reason) {
        log.info("Deauthorize, reason={}, error={}, newGuid={}, deactivate={}", reason, error, newGuid, deactivate);
        model.deauthorize();
        if (newGuid != null) {
            setupNewIdentity(newGuid);
        }
    }

    /** A new identity under the given guid, written to the identity file; the social model is rebuilt around it. */
    public void setupNewIdentity(Long newGuid) {
        identity = ComputerUniqueId.create(CpsFolders.getIdentityFile(), newGuid);
        model.initSocial(config, identity);
        model.getSocial().reset(); // rebuilt around the new identity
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

    /** The license the authority gave (an account change): kept in the model with the password, saved. */
    public void changeLicense(com.renrilin.auth.ILicense license, String password, boolean localLicense) {
        log.info("License changed: {}", license);
        model.changeLicense(license, password, localLicense);
    }

    /** The app's state to the log (013 DumpCommand "all"): the model (with its app state) and the identity. */
    public void writeAppLog() {
        model.log();
        log.info("Identity: {}", identity);
    }

    /**
     * Start-menu entries are an installer's (Windows/macOS); no installer or launcher in this build makes any, so
     * there is none to add or remove (013 CleanCommand, ServiceCommand uninstall).
     */
    public void configureStartMenu(boolean add) {
        log.info("No start menu entries to {}", add ? "add" : "remove");
    }

    public static void main(String[] args) {
        final CPService service = new CPService();
        synchronized (lock) {
            instance = service;
        }
        Runtime.getRuntime().addShutdownHook(new Thread(CPService::stop, "CPService-shutdown"));
        service.start();
        service.waitForStop();
    }

    /**
     * Starts the parts of the service.
     */
    public void start() {
        log.info("CPService starting, java={} {}", System.getProperty("java.version"), System.getProperty("os.name"));
        final String commonData = CommonFolders.getCommonData(getAppBaseName());
        final File conf = new File(commonData, "conf");
        CpsFolders.init(commonData, CommonFolders.getLogFolder(getAppBaseName(), new File(commonData, "log").getPath()), conf.toPath());
        conf.mkdirs();
        config = new ServiceConfig(new File(conf, ServiceConfig.CONFIG_ID + ".xml"), getAppBaseName());
        try {
            config.load(getAppBaseName());
        } catch (Exception e) {
            log.warn("Unable to load the config, " + e, e);
        }
        try {
            HistoryLogger.init(config.historyLog.getValue());
        } catch (Exception e) {
            log.warn("Unable to open the history log, " + e, e);
        }
        model = ServiceModel.load(CpsFolders.getModelFile());
        identity = ComputerUniqueId.load(CpsFolders.getIdentityFile());
        model.initSocial(config, identity);
        commandExecutor = new CommandExecutor(this, ServiceCommand.class);
        fileCopier = new FileCopierWorker(model.getCopyQueue());
        fileCopier.start();
        SystemWatcher.addSystemCheck(new SystemSleepCheck(this));
        SystemWatcher.start();
        synchronized (lock) {
            instance = this;
            running = true;
        }
        log.info("CPService started");
    }

    void waitForStop() {
        synchronized (lock) {
            while (running) {
                try {
                    lock.wait();
                } catch (InterruptedException e) {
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
            instance = null;
        }
        if (service != null) {
            service.shutdown();
        }
    }

    private void shutdown() {
        log.info("CPService stopping");
        SystemWatcher.stop();
        fileCopier.stop();
        HistoryLogger.close();
        synchronized (lock) {
            running = false;
            lock.notifyAll();
        }
        log.info("CPService stopped");
    }

    private final com.renrilin.service.ClientRuntimeService runtime = new com.renrilin.service.ClientRuntimeService();

    /** The runtime of the service's Guice services and API commands. */
    public com.renrilin.service.IClientRuntimeService getRuntime() {
        return runtime;
    }
}
