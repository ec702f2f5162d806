/*
 * Shuts down backup and peer authorization, deletes local state chosen by one optional argument,
 * then stops the service. "app" removes identity, key, model, copier and config files plus the
 * cache. "logs" removes log files. "backup" removes the manifest and the cache. "all" combines app
 * and logs, and adds the manifest only in a dev environment. Teardown and deauthorization run
 * before the argument is read, so an unrecognised argument deletes nothing but still stops the
 * service.
 */
package com.ixlatra.service.command;

import com.ixlatra.common.command.CommandResult;
import com.ixlatra.common.config.ServiceConfig;
import com.ixlatra.service.CPService;
import com.ixlatra.service.CpsFolders;
import com.ixlatra.service.backup.BackupController;
import com.renrilin.io.FileUtility;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.SystemProperties;

import java.io.File;
import java.io.FilenameFilter;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CleanCommand extends AServiceCommand {
    private static final Logger log = Logger.getLogger(CleanCommand.class.getName());

    public interface CleanParams {
        String APP = "app";
        String BACKUP = "backup";
        String LOGS = "logs";
        String ALL = "all";
    }

    public void execute(CommandResult result, String... args) throws Exception {
        String param = args.length > 0 ? args[0] : null;

        if (app.getBackupController() != null && app.getBackupController().isSetUp()) {
            app.getBackupController().tearDown();
        }

        if (app.getPeer() != null) {
            app.getPeer().deauthorize();
        }

        ServiceConfig config = app.getConfig();

        // SET THE DEFAULT
        if (!LangUtils.hasValue(param)) {
            if (SystemProperties.isDevEnv()) {
                param = CleanParams.ALL;
            } else {
                param = CleanParams.APP;
            }
        }

        boolean backup = CleanParams.BACKUP.equalsIgnoreCase(param);
        boolean all    = CleanParams.ALL.equalsIgnoreCase(param);
        // Example: "all" sets all, cleanApp and logs but leaves backup false, while "logs" sets
        // only logs.
        boolean cleanApp = CleanParams.APP.equalsIgnoreCase(param) || all;
        boolean logs   = CleanParams.LOGS.equalsIgnoreCase(param) || all;

        if (cleanApp) app.getComputerUniqueId().clean(all);
        if (cleanApp) deleteFile(CpsFolders.getLoginKeyFile());
        if (cleanApp) deleteFile(CpsFolders.getModelFile());
        if (cleanApp) deleteFile(CpsFolders.getFileCopierFile());
        if (cleanApp) deleteFile(config.getConfigXmlFile());
        if (cleanApp) app.configureStartMenu(false);

        if (cleanApp) {
            BackupController bc = app.getBackupController();
            if (bc != null) {
                bc.getBackupSetsManager().resetScanStats();
            }
        }

        if (logs) {
            String filename = config.serviceLog.getPattern();
            // Scans the folder holding the service log pattern. The filter keeps names with ".log"
            // after the first character, so a name like service.log.1 matches but a bare ".log"
            // does not. listFiles returns null for an unreadable folder, hence the check below.
            File[] files = new File(filename).getParentFile().listFiles(new FilenameFilter() {
                public boolean accept(File dir, String name) {
                    return name.indexOf(".log") > 0;
                }
            });
            if (files != null) {
                for (File file : files) {
                    deleteFile(file);
                }
            }
        }

        // An app clean keeps the manifest; "all" removes it only in a dev environment.
        if (backup || (all && SystemProperties.isDevEnv())) deleteFile(config.serviceBackup.backup.manifestPath.getValue());
        if (backup || cleanApp) deleteFile(config.serviceBackup.backup.cachePath.getValue());

        log.info("Exiting via service command");
        CPService.cleaning();
        CPService.stop();
    }

    /**
     * Null or empty paths, such as an unset config value, are skipped instead of being turned into
     * a File.
     */
    private void deleteFile(String filename) {
        if (LangUtils.hasValue(filename)) {
            deleteFile(new File(filename));
        }
    }

    /**
     * Exceptions from deleteAll are logged and then reported as a failed delete. Each outcome goes
     * both to the log and to standard output.
     */
    protected void deleteFile(File file) {
        boolean deleted = false;
        try {
            deleted = FileUtility.deleteAll(file);
        } catch (Exception e) {
            log.log(Level.WARNING, "" + e.getMessage(), e);
        }
        if (deleted) {
            log.info("DELETED file=" + file);
            System.out.println("DELETED file="+file);
        } else {
            log.warning("FAILED to delete file=" + file);
            System.out.println("FAILED to delete file="+file);
        }
    }

}
