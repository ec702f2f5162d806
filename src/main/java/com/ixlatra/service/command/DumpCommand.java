/*
 * Writes diagnostic sections to the log at CONFIG level, chosen by one argument that defaults to
 * "all". Sections for files, environment, VSS and app state are placed around the inherited common
 * dump, which runs for every argument. A version and guid footer closes each run. executeDirect
 * lets other commands trigger a dump without building a result themselves. init must run before
 * execute, because it stores the app cast to CPService for the service-only calls.
 */
package com.ixlatra.service.command;

import com.ixlatra.common.CPVersion;
import com.ixlatra.common.IBackupApp;
import com.ixlatra.common.command.CommandInfo;
import com.ixlatra.common.command.CommandResult;
import com.ixlatra.common.config.ServiceConfig;
import com.ixlatra.service.CPService;
import com.renrilin.backup.BackupNotReadyCode;
import com.renrilin.backup.config.BackupSetConfig;
import com.renrilin.exception.DebugException;
import com.renrilin.lang.ClassPathHacker;
import com.renrilin.net.Network;
import com.renrilin.os.win.vss.VolumeShadowService;
import com.renrilin.utils.Os;
import com.renrilin.utils.SystemCommandRunner;
import com.renrilin.utils.SystemProperties;
import com.renrilin.watcher.SystemWatcher;

import java.io.File;
import java.util.Arrays;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DumpCommand extends com.ixlatra.common.command.DumpCommand {
    private static final Logger log = Logger.getLogger(DumpCommand.class.getName());
    /**
     * Set only by init, and null until then.
     */
    private CPService app = null;

    public DumpCommand() {
    }

    public void init(IBackupApp app) {
        super.init(app);
        // A ClassCastException is thrown if the app passed in is not a CPService.
        this.app = (CPService)app;
    }

    /**
     * Builds a throwaway result named "dump" holding only arg, so the caller gets nothing back
     * beyond what is logged.
     */
    public static void executeDirect(IBackupApp app, String arg) throws Exception {
        CommandInfo ci = new CommandInfo("dump");
        DumpCommand dump = new DumpCommand();
        dump.init(app);
        dump.execute(new CommandResult(ci, new String[] { arg }), arg);
    }

    public void execute(CommandResult result, String... args) throws Exception {
        String param = args.length > 0 ? args[0] : "all";
        log.config("*********************** START DUMP "+param+" ****************************");
        log.config("CPGUID = "+app.getGuid());

        // Example: "env" runs the env section, the common dump and the footer. "all" runs files,
        // env, common, system checks, app and the app log write, but not VSS, which must be asked
        // for with "vss".
        boolean all = "all".equalsIgnoreCase(param);
        if (param.equalsIgnoreCase("files") || all) {
            dumpFiles();
        }

        if (param.equalsIgnoreCase("env") || all) {
            log.config("-------------- ENV --------------");
            app.getConfig().log();
            ClassPathHacker.logURLs(Level.CONFIG);
            SystemProperties.dumpProperties(log, Level.CONFIG);
            log.config("-------------- END ENV --------------");
        }

        if (param.equalsIgnoreCase("vss")) {
            dumpVss();
        }

        // COMMON DUMP
        super.execute(result, args);

        if (all) {
            log.config("-------------- SYSTEM CHECKS --------------");
            SystemWatcher.log();
        }

        if (param.equalsIgnoreCase("app") || all) {
            log.config("-------------- APP --------------");

            app.logIds();

            log.config("--- MODEL ---");
            app.getModel().log();

            app.getComputerUniqueId().log();

            // SERVICE CONFIG
            ServiceConfig config = app.getConfig();

            // Outbound backup
            log.config("--- OUTBOUND BACKUP ---");
            log.config("localHostAddress=" + Network.getComputerHostAddress());
            log.config("routerIP=" + Network.getRouterIP());
            log.config("isBackupEnabled="+app.getBackup().isBackupEnabled());
            BackupNotReadyCode backupDisabledCode = app.getBackup().getBackupNotReadyCode();
            // The not-ready code is logged only when backup reports one.
            if (backupDisabledCode != null) {
                log.config("backupDisabledCode=" + backupDisabledCode);
            }
            log.config("highBandwidthRate=" + config.serviceBackup.highBandwidthRate);
            log.config("lowBandwidthRate=" + config.serviceBackup.lowBandwidthRate);
            log.config("idleThrottleRate=" + config.serviceBackup.backup.idleThrottleRate);
            log.config("activeThrottleRate=" + config.serviceBackup.backup.activeThrottleRate);
            // Writes one block per configured backup set, in the order the map's values iterate.
            for (BackupSetConfig backupSet : config.serviceBackup.backup.backupSets.values()) {
                log.config("--- BACKUP SET ---");
                log.config("backupSetId=" + backupSet.getId());
                log.config("priority="+backupSet.priority);
                log.config("backupFrequency="+backupSet.retentionPolicy.backupFrequency);
                log.config("backupRunWindow="+backupSet.backupRunWindow);
                log.config("scanInterval=" + backupSet.scanInterval);
                log.config("scanTime=" +  backupSet.scanTime);
                log.config("backupOpenFiles=" + backupSet.backupOpenFiles);
            }

            log.config("-------------- END APP --------------");
        }

        log.config("CPVERSION: " + CPVersion.asString());
        log.config("CPGUID = "+app.getGuid());

        // Only a full dump writes the app log.
        if (all) {
            app.writeAppLog();
        }
        log.config("*********************** END DUMP "+param+" ****************************");
    }

    /**
     * Lists entries in the working directory and, one level down, the children of conf and lib
     * only. Each line gives the path, the size in bytes and the last-modified date. Null listings
     * from unreadable folders are skipped.
     */
    private void dumpFiles() {
        log.config("-------------- FILES --------------");
        File[] files = new File(".").listFiles();
        if (files != null) {
            for (File f : files) {
                logFile(f);
                if (f.isDirectory()) {
                    String name = f.getName();
                    if ("conf".equals(name) || "lib".equals(name)) {
                        File[] children = f.listFiles();
                        if (children != null) {
                            for (File child : children) {
                                logFile(child);
                            }
                        }
                    }
                }
            }
        }
        log.config("-------------- END FILES --------------");
    }

    private void logFile(File f) {
        log.config(f + ", " + f.length() + ", " + new Date(f.lastModified()));
    }

    private void dumpVss() {
        // Non-Windows systems skip the whole section, header lines included.
        if (!SystemProperties.isOs(Os.Windows)) {
            return;
        }

        log.config("-------------- VSS --------------");

        String username = SystemProperties.getOptional("user.name");
        String os = SystemProperties.getOsDetails();
        String jvmDetails = SystemProperties.getJvmDetails();

        try {
            // force the availability check
            VolumeShadowService.getInstance().isAvailable();
        } catch (Throwable e) {
            // ignored
        }

        // force run the vss.bat script
        String[] cmd = Arrays.asList("cmd", "/C", "bin\\vss.bat", os, jvmDetails, username).toArray(new String[0]);

        try {
            StringBuilder outBuf = new StringBuilder();
            StringBuilder errBuf = new StringBuilder();
            // Standard output and standard error are captured into the two buffers and logged at
            // INFO; standard error is logged only when it is non-empty.
            SystemCommandRunner runner = new SystemCommandRunner(cmd, false).stdErr(errBuf).stdOut(outBuf);
            runner.start();

            log.info("== VSS ==\n" + outBuf.toString());
            if (errBuf.length() > 0) {
                log.info("== VSS ERROR ==\n" + errBuf.toString());
            }
        } catch (Throwable e) {
            // Any failure is logged as a warning together with the full command line, and the
            // section footer still prints afterwards.
            DebugException d = new DebugException("Exception running vss dump cmd=" + Arrays.asList(cmd) + ", " + e, e);
            log.log(Level.WARNING, d.getMessage(), e);
        }

        log.config("-------------- END VSS --------------");
    }
}
