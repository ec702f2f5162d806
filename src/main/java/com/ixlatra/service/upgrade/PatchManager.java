/*
 * Finds the next downloaded patch jar in the configured upgrade path and installs it. run picks
 * the jar with the smallest version above the running one, optionally warns the connected UI and
 * waits, records the attempt in the history log and calls doPatch. doPatch stores the target
 * version, extracts the jar into a fresh "<version>.<millis>" folder, reads upgrade.properties,
 * may run a preflight class loaded from that folder, and then launches the patch command. Every
 * attempt that gets past the version check ends with prePatchCleanup, which deletes older patch
 * files and folders but keeps the newest few.
 */
package com.ixlatra.service.upgrade;

import com.ixlatra.common.CPVersion;
import com.ixlatra.common.PatchListBuilder;
import com.ixlatra.common.alert.ApplyingPatchAlert;
import com.ixlatra.common.util.CPFormatter;
import com.ixlatra.common.util.SystemUtil;
import com.ixlatra.service.CPService;
import com.ixlatra.service.CpsFolders;
import com.ixlatra.service.history.HistoryLogger;
import com.renrilin.exception.DebugException;
import com.renrilin.io.FileUtility;
import com.renrilin.io.IOUtil;
import com.renrilin.lang.DynamicClassLoader;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.PropertiesUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PatchManager {

    private static final Logger log = Logger.getLogger(PatchManager.class.getName());
    /**
     * 5000 ms wait, used only when no UI is connected and the caller asks for a script delay.
     */
    private static final long WAIT_FOR_SCRIPT_DELAY = 5000L; // 5 seconds
    private static final String TEST_UPGRADE_FILENAME = "test_upgrade_complete";

    private final CPService app;

    /** The patch manager of the service (UpgradeCommand runs it through the instance). */
    public PatchManager(CPService app) {
        this.app = app;
    }

    /** The file a test upgrade leaves beside the upgrade folder when it completed. */
    public static Path getTestUpgradePath() {
        // Takes the parent of the absolute upgrade folder, so the marker file sits beside the
        // folder and not inside it.
        return CpsFolders.CpsFoldersConfig.UPGRADE.getValue().toAbsolutePath().getParent().resolve(TEST_UPGRADE_FILENAME);
    }

    /** Applies the next downloaded patch (see run(CPService, boolean)); a forced upgrade is the same run here. */
    public boolean run(boolean scriptDelay, boolean forceUpgrade) {
        return run(app, scriptDelay);
    }
    
    /**
     * @param app
     * @param scriptDelay -- wait before patching when no desktop UI is connected
     * @return true if the patch was applied
     */
    public static boolean run(CPService app, boolean scriptDelay) {
        try {
            log.entering(PatchManager.class.getSimpleName(), "run");
            // A null name means no jar is newer than the running version, so nothing is shown to
            // the UI and no history entry is written.
            String upgradeName = getCurrentPatch(app);
            if (upgradeName == null) {
                log.fine("No patches to run.");
                return false;
            }
            if (log.isLoggable(Level.FINE)) {
                log.fine("Running PatchManager...");
            }
            // With the UI connected, the alert is shown for the configured upgradeDelay and then
            // removed before the upgrading message goes out, so the UI sees the warning first. An
            // interrupt only cuts the wait short.
            if (app.getUI().isConnected("CPD")) {
                app.getModel().getAlerts().addReplace(new ApplyingPatchAlert());
                app.getModel().getAlerts().notifyObservers();
                try {
                    long waitInMillis = app.getConfig().servicePeer.upgradeDelay.getValue();
                    Thread.sleep(waitInMillis);
                } catch (InterruptedException e) {
                    // no big deal
                }
                app.getModel().getAlerts().remove(ApplyingPatchAlert.GUID);
                app.getModel().getAlerts().notifyObservers();
                app.getUI().sendUpgradingMessage(getLatestVersion(app));
            } else if (scriptDelay) {
                try {
                    Thread.sleep(WAIT_FOR_SCRIPT_DELAY);
                } catch (InterruptedException e) {
                    // no biggy
                }
            }
            // The version is parsed from the jar name again here so the history entries
            // ("upgrade", then "installed" or "failed") carry the formatted version.
            long version = PatchListBuilder.getVersionNumber(upgradeName);
            String formattedVersion = CPFormatter.formatVersionNumber(version);
            HistoryLogger.info(PatchManager.class.getSimpleName() + ".upgrade", formattedVersion);
            boolean isSuccess = doPatch(app, upgradeName);
            if (isSuccess) {
                HistoryLogger.info(PatchManager.class.getSimpleName() + ".installed", formattedVersion);
            } else {
                HistoryLogger.info(PatchManager.class.getSimpleName() + ".failed", formattedVersion);
            }
            return isSuccess;
        } catch (Throwable t) {
            log.log(Level.SEVERE, "Exception running patch manager! " + t, t);
        }
        return false;
    }

    private static boolean doPatch(CPService app, String upgradeName) {
        // Default of 2 kept versions; cleanup uses it whenever upgrade.properties is missing,
        // unreadable or has a bad "keep" value.
        int keep = new Integer(2);
        String upgradePath = app.getConfig().servicePeer.upgradePath.getValue();
        long version = PatchListBuilder.getVersionNumber(upgradeName);
        // A name with no positive version ends here, before the config is touched and before the
        // finally block, so no cleanup runs for it.
        if (version < 1)
            return false;
        
        // Always set the upgrade version and save the config, even if the patch fails
        app.getConfig().servicePeer.upgradeVersion.setValue(version);
        app.getConfig().save();
        
        try {
            // Adding the current time to the folder name gives each attempt its own folder, even
            // when the same version is retried. The name still starts with the version, so
            // prePatchCleanup removes it together with that version's jar.
            File upgradeVersionDir = new File(upgradePath + "/" + version + "." + System.currentTimeMillis());

            log.info("  Upgrade into " + upgradeVersionDir.getName());
            
            // Create the directory for the new upgrade
            if (!upgradeVersionDir.exists()) {
                boolean mkdirs = FileUtility.mkdirs(upgradeVersionDir);
                if (!mkdirs) {
                    DebugException e = new DebugException("Unable to upgrade, failed to create the upgrade directory. myComputer=" + app.getMyComputer(), new Object[] { upgradeVersionDir.getAbsolutePath() });
                    log.log(Level.WARNING, "" + e, e);
                    return false;
                }
            }

            try {
                // Expand the jar file
                File upgradeFile = new File(upgradePath + "/" + upgradeName);
                log.info("  Upgrade extracting " + upgradeFile.getName());
                // The jar is read from the upgrade path by its file name and unpacked whole into
                // the new folder; any failure stops the patch, and cleanup still runs in the outer
                // finally.
                FileUtility.unzip(upgradeFile, upgradeVersionDir);
            } catch (Throwable t) {
                DebugException e = new DebugException("Unable to upgrade, failed to extract the upgrade. myComputer=" + app.getMyComputer(), t);
                log.log(Level.WARNING, "" + e, e);
                return false;
            }

            // Load the upgrade.properties
            PropertiesUtil upgradeProps = new PropertiesUtil(new Properties());
            File upgradePropsFile = new File(upgradeVersionDir, "upgrade.properties");
            log.info("  Upgrade reading " + upgradePropsFile);
            InputStream in = null;
            try {
                in = new FileInputStream(upgradePropsFile);
                upgradeProps.getProperties().load(in);
                log.info("  Upgrade properties: " + upgradeProps.getProperties());
                // A non-numeric "keep" is caught below and only logged, so the patch goes on with
                // keep still at 2. A missing or unreadable file aborts it.
                keep = upgradeProps.getOptionalInt("keep", 2);
            } catch (NumberFormatException e) {
                DebugException d = new DebugException("Invalid 'keep' property in upgrade.properties. myComputer=" + app.getMyComputer(), e);
                log.log(Level.WARNING, "" + d, d);
            } catch (FileNotFoundException e) {
                DebugException d = new DebugException("Unable to upgrade, could not find upgrade.properties. myComputer=" + app.getMyComputer(), e);
                log.log(Level.WARNING, "" + d, d);
                return false;
            } catch (Throwable t) {
                DebugException d = new DebugException("Unable to upgrade, failed to read upgrade.properties. myComputer=" + app.getMyComputer(), t);
                log.log(Level.WARNING, "" + d, d);
                return false;
            } finally {
                // The stream is closed on every path, including the early returns above.
                IOUtil.close(in);
            }
            String preflightClassName = upgradeProps.getOptional("preflightClassname");
            if (LangUtils.hasValue(preflightClassName)) {
                try {
                    log.info("  Loading preflightClassName=" + preflightClassName);
                    // The class loader is rooted at the extracted folder, so the preflight class
                    // comes from the patch itself, not from the running service.
                    DynamicClassLoader cl = new DynamicClassLoader(upgradeVersionDir);
                    Class c = cl.loadClass(preflightClassName);
                    IPreflight preflight = (IPreflight) c.newInstance();
                    log.info("  Executing preflight=" + preflight);
                    preflight.execute(app);
                    log.info("  DONE Executing preflight=" + preflight);
                } catch (Throwable e) {
                    DebugException d = new DebugException("Failed to execute preflightClassName=" + preflightClassName + ", " + e, e);
                    log.log(Level.WARNING, d.getMessage(), d);
                }
            }
            
            // Run the launch command...
            boolean success = true;
            String command = upgradeProps.getRequired("command");
            if (LangUtils.hasValue(command)) {
                log.info("  Upgrade running command, cmd=" + command);
                long startTime = System.currentTimeMillis();
                // The returned flag becomes the result of doPatch. If no command is given, success
                // stays true and the patch counts as installed with nothing launched.
                success = SystemUtil.executeCommand(command, upgradeVersionDir, true);
                log.info("  Upgrade process has been started successfully, cmd='" + command + "' milliseconds: "
                    + (System.currentTimeMillis() - startTime));
            } else {
                log.info("  No upgrade command specified!");
            }

            return success;
        } finally {
            // This runs on success, on failure and on exceptions alike, and uses the keep value
            // read from the properties. Because the target version was stored and the upgrade
            // folder created first, cleanup may also remove older versions' folders.
            prePatchCleanup(upgradePath, version, keep);
            log.info("  Upgrade complete");
        }
    }

    /**
     * Delete old patches from the upgrade path.
     *
     * All files whose name starts with a version up to {@code version} are
     * candidates for deletion, except those of the latest {@code keep} versions.
     * 
     * @param upgradePath the path containing the upgrades
     * @param version the max version to consider as a candidate
     * @param keep how many of the latest versions to preserve
     */
    private static void prePatchCleanup(String upgradePath, long version, int keep) {
        // Example: the folder holds files for versions 100, 200, 300 and 400, with version = 300
        // and keep = 2. The candidates are {100, 200, 300}, so deleteCount = 1, and every entry
        // whose name starts with "100" is deleted.
        if (log.isLoggable(Level.FINE))
            log.fine("  Upgrade cleanup, upgradePath=" + upgradePath + ", version=" + version + ", keep=" + keep);
        File upgradePathFile = new File(upgradePath);
        if (!upgradePathFile.exists() || !upgradePathFile.isDirectory() || !upgradePathFile.canRead())
            return;
        File[] upgradeFiles = upgradePathFile.listFiles();
        // A set collapses a version's jar and its "<version>.<millis>" folders into one entry, so
        // keep counts versions, not files.
        Set<Long> versions = new HashSet<Long>();
        if (upgradeFiles != null) {
            for (File current : upgradeFiles) {
                long v = PatchListBuilder.getVersionNumber(current.getName());
                if (v > 0 && v <= version)
                    versions.add(v);
            }
        }
        List<Long> sortedVersions = new ArrayList<Long>(versions);
        Collections.sort(sortedVersions);
        // When there are no more candidate versions than keep, deleteCount is below 1 and nothing
        // is deleted.
        int deleteCount = sortedVersions.size() - keep;
        if (deleteCount < 1)
            return;
        // After sorting in ascending order, the first deleteCount entries are the oldest, and the
        // newest keep versions remain.
        List<Long> deletedVersions = sortedVersions.subList(0, deleteCount);
        for (Long deleteVersion : deletedVersions) {
            if (log.isLoggable(Level.FINE))
                log.fine("  Cleanup " + deleteVersion);
            for (File current : upgradeFiles) {
                if (current.getName().startsWith("" + deleteVersion)) {
                    try {
                        if (log.isLoggable(Level.FINER))
                            log.finer("  Delete " + current.getName());
                        FileUtility.deleteAll(current);
                    } catch (Exception e) {
                        log.log(Level.WARNING, "Unable to cleanup file '" + current.getName() + "'. " + e, e);
                    }
                }
            }
        }
    }

    /**
     * Get the "current" patch
     * 
     * @param app
     * @return the "current" patch or null if there isn't one
     */
    private static String getCurrentPatch(CPService app) {
        log.entering(PatchManager.class.getSimpleName(), "getCurrentPatch");
        File path = new File(app.getConfig().servicePeer.upgradePath.getValue());
        File[] files = path.listFiles();
        File patchFile = null;
        long smallestVersion = Long.MAX_VALUE;
        if (files != null) {
            for (File file : files) {
                // Only plain files ending in ".jar" (in any case) count, so the extracted
                // "<version>.<millis>" folders are never taken for patches.
                if (file.isFile() && file.getName().toLowerCase().endsWith(".jar")) {
                    long version = PatchListBuilder.getVersionNumber(file.getName());
                    // Keeps the smallest version above the running one, so patches are applied one
                    // step at a time. With the service at 10 and jars 11 and 12 present, 11 is
                    // chosen.
                    if (version > CPVersion.getVersion() && version < smallestVersion) {
                        smallestVersion = version;
                        patchFile = file;
                    }
                }
            }
        }
        if (patchFile != null) {
            if (log.isLoggable(Level.FINE))
                log.fine("Found upgrade, file=" + patchFile);
            return patchFile.getName();
        }
        return null;
    }
    
    /**
     * Get the latest downloaded patch version.
     * 
     * We don't care about sequence, just that it is newer than we already are
     * 
     * @return the latest version or null if there isn't one
     */
    static Long getLatestVersion(CPService app) {
        log.entering(PatchManager.class.getSimpleName(), "getLatestPatch");
        File path = new File(app.getConfig().servicePeer.upgradePath.getValue());
        File[] files = path.listFiles();
        // Long.MIN_VALUE marks "nothing found". It is replaced by the first newer jar and then by
        // any larger one, so with the service at 10 and jars 11 and 12 the result is 12.
        long latestVersion = Long.MIN_VALUE;
        if (files != null) {
            for (File file : files) {
                if (file.isFile() && file.getName().toLowerCase().endsWith(".jar")) {
                    long version = PatchListBuilder.getVersionNumber(file.getName());
                    if (version > CPVersion.getVersion() && version > latestVersion) {
                        latestVersion = version;
                    }
                }
            }
        }
        if (latestVersion > Long.MIN_VALUE) {
            return new Long(latestVersion);
        }
        return null;
    }
    
    
    
    public static void main(String[] args) throws Exception {
        // Runs a fixed script from a relative "bin" folder; false is passed as the third flag,
        // whereas doPatch passes true.
        SystemUtil.executeCommand("patch-test2.sh", new File("bin"), false);

        System.out.println("***** AFTER *****");
    }
}
