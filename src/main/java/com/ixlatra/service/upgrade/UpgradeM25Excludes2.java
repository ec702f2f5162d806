/*
 * Adds new system exclude patterns to every backup set and then saves once. Two patterns are added
 * on every system, and three more only when the local host runs Windows. The check looks only for
 * the first all-systems pattern in each set, so a set that holds it counts as done even if the
 * others are absent. With no sets, the result stays true.
 */
package com.ixlatra.service.upgrade;

import com.ixlatra.common.config.ServiceConfig;
import com.ixlatra.service.CPService;
import com.renrilin.backup.config.BackupSetConfig;
import com.renrilin.utils.Os;
import com.renrilin.utils.OsPatternList;
import com.renrilin.utils.SystemProperties;

import java.util.List;
import java.util.logging.Logger;

/**
 * A service pack to add new system excludes.
 */

public class UpgradeM25Excludes2 implements IUpgrade {
    private static final Logger log = Logger.getLogger(UpgradeM25Excludes2.class.getName());
    private static final String NAME = UpgradeM25Excludes2.class.getSimpleName();

    // added patterns
    private static final String ADDED_SYS_EX_ALL_1 = "(?i).*/Google/Chrome/.*cache.*";
    private static final String ADDED_SYS_EX_ALL_2 = "(?i).*/Mozilla/Firefox/.*cache.*";
    /**
     * (?i) makes the match case-insensitive, and the leading . matches any single character. So
     * C:/Config.Msi and d:/config.msi/x both match, because the escaped dot is literal.
     */
    private static final String ADDED_SYS_EX_1 = "(?i).:/Config\\.Msi.*";
    /**
     * Matches any path ending in .rbf, in any letter case.
     */
    private static final String ADDED_SYS_EX_2 = "(?i).*\\.rbf";
    private static final String ADDED_SYS_EX_3 = ".*/Windows/Installer.*";

    @Override
    public boolean isAlreadyApplied(CPService app) {
        boolean applied = true; // unless we find a backup set not using the new pattern, presume true

        List<BackupSetConfig> sets = app.getConfig().serviceBackup.backup.backupSets.values();
        for (BackupSetConfig set : sets) {
            OsPatternList list = set.backupPaths.systemExcludes.getValue();

            // check to see if the added value is present
            if (!list.contains(ADDED_SYS_EX_ALL_1)) {
                applied = false;
                break;
            }

        }

        log.info(NAME + ".isAlreadyApplied - applied=" + applied);
        return applied;
    }

    @Override
    public void run(CPService app) {
        log.info("Applying " + NAME);
        boolean win = Os.Windows.equals(SystemProperties.getOs());

        ServiceConfig config = app.getConfig();
        List<BackupSetConfig> sets = config.serviceBackup.backup.backupSets.values();
        for (BackupSetConfig set : sets) {

            OsPatternList list = set.backupPaths.systemExcludes.getValue();

            list.addPattern(ADDED_SYS_EX_ALL_1);
            list.addPattern(ADDED_SYS_EX_ALL_2);
            if (win) {
                // These use the Os.Windows overload. They are added only when the host is Windows,
                // which is decided once before the loop.
                list.addPattern(ADDED_SYS_EX_1, Os.Windows);
                list.addPattern(ADDED_SYS_EX_2, Os.Windows);
                list.addPattern(ADDED_SYS_EX_3, Os.Windows);
            }
        }
        config.save();
        log.info("DONE Applying " + NAME);
    }
}
