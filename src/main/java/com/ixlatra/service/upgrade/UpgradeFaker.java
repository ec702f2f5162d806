/*
 * Simulates a patch install. It copies a fixed jar into a fixed, relative upgrade directory and
 * creates a folder named after the jar plus the current time. It then tells the UI an upgrade is
 * under way, extracts the jar into that folder, waits ten seconds and deletes the jar files in the
 * folder. Both source paths are relative, so the result depends on the working directory.
 */
package com.ixlatra.service.upgrade;

import com.ixlatra.service.CPService;
import com.renrilin.io.FileUtility;
import com.renrilin.utils.Time;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class UpgradeFaker {

    private final CPService app;
    private static final Logger log = Logger.getLogger(UpgradeFaker.class.getName());
    private static FilenameFilter JAR_FILE_FILTER = new JarFileFilter();

    public UpgradeFaker(final CPService app) {
        this.app = app;
    }

    public void run() {
        log.info("Running UpgradeFaker");
        
        // If the source jar is missing, the run ends with a warning and nothing is copied.
        File upgradeJarFile = new File("../com.ixlatra.desktop/conf/1888888888888.jar");
        if (!upgradeJarFile.exists()) {
            log.warning("Can't find testing upgrade jar: " + upgradeJarFile.getAbsolutePath() + " Leaving UpgradeFaker.");
            return;
        }
        
        // The target directory must already exist; it is not created here.
        File upgradeDir = new File("../com.ixlatra.desktop/upgrade");
        if (!upgradeDir.exists()) {
            log.log(Level.SEVERE, "Upgrade directory does not exist: " + upgradeDir.getAbsolutePath());
            return;
        }
        
        File newFolder = null;
        File copyFile = null;
        try {
            log.info("Copying jar file to the upgrade location: " + upgradeDir);
            copyFile = FileUtility.copyFile(upgradeJarFile, upgradeDir);
            // The folder name follows the "<name>.<millis>" form that PatchManager.doPatch uses,
            // so each run gets a fresh folder.
            newFolder = new File(upgradeDir.getAbsolutePath() + "/1888888888888." + System.currentTimeMillis() + "/");
            FileUtility.ensurePath(newFolder);
        } catch (IOException e) {
            e.printStackTrace();
            log.log(Level.SEVERE, "Unexpected exception unzipping file", e);
        }
        
        // The version sent comes from PatchManager.getLatestVersion, which scans the configured
        // upgrade path and not upgradeDir, and is null when that path holds no newer jar.
        app.getUI().sendUpgradingMessage( PatchManager.getLatestVersion(app));
        
        try {
            log.info("Unzipping jar file to the upgrade location");
            FileUtility.unzip(copyFile, newFolder);
        } catch (IOException e) {
            e.printStackTrace();
            log.log(Level.SEVERE, "Unexpected exception unzipping file", e);
        }
        
        try {
            log.info("Sleeping for 10 seconds");
            // Holds the extracted files in place for 10,000 ms before cleanup; an interrupt only
            // shortens the pause.
            Thread.sleep(10000);
        } catch (InterruptedException e) {
            // No biggy
        }
        
        // Cleanup
        log.info("Deleting Jar files in " + newFolder.getAbsolutePath());
        // deleteFiles is given a regex for names ending in ".jar"; a count of zero only logs a
        // warning.
        if (0 == FileUtility.deleteFiles(newFolder, ".*\\.jar")) {
            log.warning("No jar files were deleted");
        }
        
        log.info("DONE! ");

    }

    public static void main(String[] args) throws Exception {

        // The two printed values are the current time and the result of Time.add applied to it
        // with the arguments 1 and 20.
        System.out.println("         Time now: " + Time.getNow().getTime());
        System.out.println("20 years from now: " + Time.add(Time.getNow(), 1, 20).getTime());
    
        File dir1 = new File("/Users/sampleuser/HiMom/");
        System.out.println(dir1.getAbsolutePath());
    }

    public static class JarFileFilter implements FilenameFilter {
        public boolean accept(File dir, String name) {
            // The ".jar" test ignores case, as the jar scans in PatchManager do.
            return name.toLowerCase().endsWith(".jar");
        }
    }

}
