/*
 * Prepares ./upgrade/UpgradeUI/ for the interactive upgrade wizard. It clears the directory,
 * copies in the libraries, native wrapper files, language text, configuration and scripts the
 * wizard needs, then makes the directory and its shell scripts executable on non-Windows systems.
 * copyDependencies takes its sources from sibling project directories in a development environment
 * and from the installed layout under the working directory otherwise. Any exception during
 * copying is logged and reported as a false return. main applies only the permission step.
 */
package com.ixlatra.service.upgrade;

import com.renrilin.io.FileUtility;
import com.renrilin.io.PatternFileFilter;
import com.renrilin.os.posix.PosixFileCommands;
import com.renrilin.utils.Os;
import com.renrilin.utils.SystemProperties;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class is used by the interactive upgrade wizard to pre- or post-upgrade support
 * the equivalent of what the installer callsplit does for the installed upgrade wizard
 */
public class UpgradeSupport {
    private static final Logger log = Logger.getLogger(UpgradeSupport.class.getName());

    public static boolean copyDependencies() {
        try {
            log.info("Copying upgrade ui files...");
            File upgradeUiDir = new File("./upgrade/UpgradeUI/");
            // Only the entries directly in the directory are removed; a non-empty subdirectory
            // would remain, since File.delete does not remove a directory that still has contents.
            if (upgradeUiDir.exists()) {
                // remove old files from local upgradeui dir
                File[] oldFiles = upgradeUiDir.listFiles();
                if (oldFiles != null && oldFiles.length > 0) {
                    for (File oldFile : oldFiles) {
                        oldFile.delete();
                    }
                }
            }

            // In development the jars come from ./lib filtered to org.eclipse jars, plus the
            // desktop jar and the jniwrap files from both ../c42_lib and its subdirectory named by
            // the OS code, plus the desktop language file.
            if (SystemProperties.isDevEnv()) {
                // Eclipse libs
                FileUtility.copyFiles(upgradeUiDir, new File("./lib").listFiles(new PatternFileFilter(
                        "org\\.eclipse\\..*\\.jar").nameOnly().filesOnly()));

                // desktop jar and jniwrap libs
                FileUtility.copyFile(new File("../b42_desktop/com.ixlatra.desktop.jar"), upgradeUiDir);
                FileUtility.copyFiles(upgradeUiDir, new File("../c42_lib/").listFiles(new PatternFileFilter(
                        ".*jniwrap.*").nameOnly().filesOnly()));
                FileUtility.copyFiles(upgradeUiDir, new File("../c42_lib/" + SystemProperties.getOs().getCode())
                        .listFiles(new PatternFileFilter(".*jniwrap.*").nameOnly().filesOnly()));

                // language properties
                FileUtility.copyFile(new File("../b42_desktop/lang/txt.properties"), upgradeUiDir);
            } else {
                // lib
                FileUtility.copyFiles(upgradeUiDir, new File("./lib/").listFiles());

                // jniwrap
                FileUtility.copyFiles(upgradeUiDir, new File("./").listFiles(new PatternFileFilter(".*jniwrap.*")
                        .nameOnly().filesOnly()));
                // language properties
                FileUtility.copyFile(new File("./lang/txt.properties"), upgradeUiDir);
            }

            // conf
            FileUtility.copyFile(new File("./conf/upgradeui.properties"), upgradeUiDir);
            // Both upgradeui property files come from ./conf in either layout.
            FileUtility.copyFile(new File("./conf/upgradeui.log.properties"), upgradeUiDir);

            // shell scripts
            FileUtility.copyFiles(upgradeUiDir, new File("./upgrade").listFiles(new PatternFileFilter(".*\\.sh")
                    .nameOnly().filesOnly()));
            // bat scripts
            FileUtility.copyFiles(upgradeUiDir, new File("./upgrade").listFiles(new PatternFileFilter(".*\\.bat")
                    .nameOnly().filesOnly()));

            // Set permissions
            chmod(upgradeUiDir);
            return true;
        } catch (Exception e) {
            log.log(Level.WARNING, "UpgradeUI was not able to setup dependencies correctly.", e);
            return false;
        }
    }

    /**
     * Applies mode 0755, read, write and execute for the owner and read and execute for everyone
     * else, to the directory and to each .sh file in it; on Windows nothing is done.
     */
    private static void chmod(File upgradeUiDir) {
        // 0755 on the UpgradeUI dir and on each shell script in it
        if (!SystemProperties.isOs(Os.Windows)) {
            log.info("Setting permissions for UpgradeUI directory...");
            PosixFileCommands.chmod(upgradeUiDir, 0755);
            log.info("Setting execute permissions for upgrade scripts...");
            File[] scripts = upgradeUiDir.listFiles(new PatternFileFilter(".*\\.sh")
                    .nameOnly().filesOnly());
            // listFiles returns null if the directory does not exist or cannot be read, so the
            // null check keeps the loop from failing.
            if (scripts != null && scripts.length > 0) {
                for (File script : scripts) {
                    log.info("Script: " + script);
                    PosixFileCommands.chmod(script, 0755);
                }
            }
        }
    }

    public static void main(String[] args) {
        // upgradeUiDir here is only the current directory, logged to show whether it exists; the
        // chmod target is the UpgradeUI path.
        File upgradeUiDir = new File(".");
        log.info("exists=" + upgradeUiDir.exists());
        chmod(new File("./upgrade/UpgradeUI/"));
    }
}
