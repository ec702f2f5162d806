/*
 * Does nothing outside a development environment. Otherwise it tries a fixed list of relative
 * folder names, checking each name under the user's home and then under the filesystem root before
 * moving to the next name, and takes the first existing directory. That folder becomes the only
 * path selected in every backup set of the service config, which is then sent with
 * Services.updateConfig. If no folder is found, the result gets a system error.
 */
package com.ixlatra.desktop.command;

import com.ixlatra.common.IBackupApp;
import com.ixlatra.common.command.CommandResult;
import com.ixlatra.common.config.ServiceConfig;
import com.ixlatra.desktop.Services;
import com.ixlatra.desktop.model.ConfigModel;
import com.renrilin.backup.config.BackupSetConfig;
import com.renrilin.io.path.Path;
import com.renrilin.io.path.PathSet;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.Os;
import com.renrilin.utils.SystemProperties;

import java.io.File;
import java.util.List;
import java.util.logging.Logger;

/**
 * 
 * Associate testdata folders with the live app.
 * 
 */
public class SelectTestDataCommand implements IDesktopCommand {

    private static final Logger log = Logger.getLogger(SelectTestDataCommand.class.getName());

    @SuppressWarnings("boxing")
    @Override
    public void execute(CommandResult result, String... args) throws Exception {
        if (!SystemProperties.isDevEnv()) {
            return;
        }
        log.info("Changing selection to /testdata");
        ServiceConfig sc = ConfigModel.getInstance().getConfigClone();
        String testDataPath = null;
        // The root is 'C:/' on Windows and '/' elsewhere, so on Windows only drive C is searched.
        String root = SystemProperties.isOs(Os.Windows) ? "C:/" : "/";
        // Order sets priority: the 'selected' subfolders beat the plain testdata folders, and home
        // beats root for the same name. E.g. with ~/testdata and /testdata/selected both present,
        // /testdata/selected is chosen.
        String[] dirs = new String[] { "testdata/selected", "cp/testdata/selected", "work/testdata/selected",
                "testdata", "cp/testdata", "work/testdata" };
        for (String name : dirs) {
            File dir = new File(System.getProperty("user.home"), name);
            if (dir.exists() && dir.isDirectory()) {
                testDataPath = dir.getAbsolutePath();
                break;
            }
            dir = new File(root + name);
            if (dir.exists() && dir.isDirectory()) {
                testDataPath = dir.getAbsolutePath();
                break;
            }
        }
        if (LangUtils.hasValue(testDataPath)) {
            PathSet pathSet = new PathSet();
            pathSet.addPath(new Path(testDataPath, true));
            List<BackupSetConfig> sets = sc.serviceBackup.backup.backupSets.values();
            for (BackupSetConfig set : sets) {
                // Every backup set gets the same single-path selection in place of its previous
                // value.
                set.backupPaths.pathSet.setValue(pathSet);
            }
            Services.getInstance().updateConfig(sc, null);
        } else {
            result.setSystemError("Unable to find testdata.");
        }
    }

    @Override
    public void init(IBackupApp app) {
    }

}
