/*
 * Picks one downloaded patch jar from the upgrade folder, checks its version against the running
 * one, unpacks it into a fresh folder and starts the script named in its upgrade.properties. run
 * gates the attempt and, when a UI is connected, shows an alert during a configured delay;
 * getCurrentPatch chooses the jar; doPatch validates, records versions in the config, extracts,
 * runs an optional preflight class and launches the command. After the version checks pass,
 * prePatchCleanup always runs and prunes older version folders and jars. The upgrade folder from
 * CpsFolders is the shared state behind all steps.
 */
package com.ixlatra.service.upgrade;

import com.ixlatra.common.CPVersion;
import com.ixlatra.common.PatchListBuilder;
import com.ixlatra.common.alert.ApplyingPatchAlert;
import com.ixlatra.common.util.SystemUtil;
import com.ixlatra.service.CPService;
import com.ixlatra.service.CpsFolders;
import com.ixlatra.service.command.UpgradeCommand;
import com.ixlatra.service.history.HistoryLogger;
import com.renrilin.io.FileUtility;
import com.renrilin.lang.DynamicClassLoader;
import com.renrilin.lang.ThreadUtils;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.PropertiesUtil;
import com.renrilin.utils.Stopwatch;
import com.renrilin.utils.Time;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class PatchManager {
    private static final Logger log = LoggerFactory.getLogger(PatchManager.class, "UPGRADE:: ");

    /**
     * Pause in milliseconds before patching when no "CPD" UI is connected but the caller asked for
     * a script delay.
     */
    private static final long WAIT_FOR_SCRIPT_DELAY = 5000L;
    private final CPService app;
    private static final String TEST_UPGRADE_FILENAME = "test_upgrade_complete";

    public PatchManager(CPService app) {
        this.app = app;
    }

    /**
     * Resolves the marker file as a sibling of the upgrade folder, not inside it; doPatch reads
     * its presence as permission to reapply an equal version and build.
     */
    public static Path getTestUpgradePath() {
        Path upgradePath = CpsFolders.CpsFoldersConfig.UPGRADE.getValue();
        return upgradePath.toAbsolutePath().getParent().resolve(TEST_UPGRADE_FILENAME);
    }

    /**
     * Returns true only when a patch was found and doPatch reported success; every skip, failure
     * or thrown Throwable gives false.
     */
    public boolean run(boolean scriptDelay, boolean forceUpgrade) {
        try {
            log.trace("PatchManager.run()");

            // forceUpgrade bypasses the model's patches-exist flag here and the server version cap
            // in getCurrentPatch.
            final boolean allowPatch = forceUpgrade || app.getModel().isPatchesExist();
            if (!allowPatch) {
                log.info("SKIP applying client upgrades, server didn't give us patches");
                return false;
            }
            // Once the test upgrade has completed, later runs stop here even if newer jars are
            // present.
            if (UpgradeCommand.isUpgradedSuccessfully()) {
                log.info("Test upgrade succeeded. No further upgrades.");
                return false;
            }

            String patchName = getCurrentPatch(app, forceUpgrade);
            if (patchName == null) {
                log.debug("No patches to run.");
                return false;
            }
            log.debug("Running PatchManager...");

            // With a connected UI, the alert is published, held for the configured upgradeDelay,
            // then removed and published again, so observers see it appear and go away.
            if (app.getUI().isConnected("CPD")) {
                app.getModel().getAlerts().addReplace(new ApplyingPatchAlert());
                app.getModel().getAlerts().notifyObservers();
                final long waitInMillis = app.getConfig().servicePeer.upgradeDelay.getValue();
                ThreadUtils.delay(waitInMillis);
                app.getModel().getAlerts().remove(ApplyingPatchAlert.GUID);
                app.getModel().getAlerts().notifyObservers();
            } else if (scriptDelay) {
                ThreadUtils.delay(WAIT_FOR_SCRIPT_DELAY);
            }

            // The version parsed from the jar name tags the history entries, so the upgrade,
            // installed and failed entries for one attempt share a value.
            long version = PatchListBuilder.getVersionNumber(patchName);
            String formatVersion = Long.toString(version);
            HistoryLogger.info(PatchManager.class.getSimpleName() + ".upgrade", formatVersion);

            boolean result = doPatch(patchName);
            if (result) {
                HistoryLogger.info(PatchManager.class.getSimpleName() + ".installed", formatVersion);
            } else {
                HistoryLogger.info(PatchManager.class.getSimpleName() + ".failed", formatVersion);
            }
            return result;
        } catch (Throwable e) {
            log.error("Problem running patch manager!", e);
            return false;
        }
    }

    /**
     * Validate, extract and start the given patch, then remove old upgrade folders.
     */
    private boolean doPatch(String upgradeName) {
        // Default number of newest versions left by the cleanup; it stays 2 when
        // upgrade.properties has no usable "keep" value or is never read.
        int keep = 2;
        final long localVersion = CPVersion.getVersion();
        final long patchVersion = PatchListBuilder.getVersionNumber(upgradeName);
        // Names whose version does not parse as positive are refused before the config or any
        // folder is touched.
        if (patchVersion < 1) {
            log.warn("Not applying patch, invalid patchVersion; patchVersion={}, CPVersion={}", patchVersion, localVersion);
            return false;
        }

        final long localBuildNumber = CPVersion.getBuildNumberAsLong();
        final long patchBuildNumber = PatchListBuilder.getBuildNumber(upgradeName);

        log.info("Validating patch before applying; upgradeName={}, patchVersion={}, patchBuildNumber={}, localVersion={}, localBuildNumber={}",
            upgradeName, patchVersion, patchBuildNumber, localVersion, localBuildNumber);

        // Example with local version 5 build 10: a patch of version 4 stops here, version 6 passes
        // regardless of build, and version 5 goes to the build checks below.
        if (patchVersion < localVersion) {
            log.warn("Not applying patch, invalid patchVersion; patchVersion={}, CPVersion={}", patchVersion, localVersion);
            return false;
        } else if (patchVersion == localVersion) {// Find out if this is a test/platform upgrade
            // Equal version and build continue only with the marker file on disk or an initiated
            // upgrade; otherwise a build of 10 or lower is refused and 11 or higher passes.
            if (patchBuildNumber == localBuildNumber && (Files.exists(getTestUpgradePath())
                || UpgradeCommand.isUpgradeInitiated())) {
                // A test upgrade with the same build number is allowed to continue past the
                // normal version/build checks.
                log.info("New patch build number was the same, but the test upgrade file appeared on disk. Ignoring.");
            } else if (patchBuildNumber <= localBuildNumber) {
                log.info("Not applying patch, build number is not higher than our own; patchVersion={}, localVersion={}, patchBuildNumber={}, localBuildNumber={}",
                    patchVersion, localVersion, patchBuildNumber, localBuildNumber);
                return false;
            }
        }
        // The target and current versions are saved before anything is extracted, so they are
        // already recorded even if a later step fails.
        app.getConfig().servicePeer.upgradeVersion.setValue(patchVersion);
        app.getConfig().servicePeer.lastKnownVersion.setValue(localVersion);
        app.getConfig().servicePeer.lastKnownBuildNumber.setValue(localBuildNumber);
        app.getConfig().save();

        // Returns above this point skip the finally block, so cleanup happens only for patches
        // that passed validation.
        final String upgradePath = CpsFolders.CpsFoldersConfig.UPGRADE.getValue().toString();
        try {
            final StringBuilder sb = new StringBuilder();
            sb.append(upgradePath).append("/");
            sb.append(patchVersion);
            // The folder is named version, then "_build" when the build is positive, then "." and
            // the current millis, for example 5_12.1234 or 5.1234, so each attempt gets a new
            // folder.
            if (patchBuildNumber > 0) {
                sb.append("_").append(patchBuildNumber);
            }
            sb.append(".").append(Time.getNowInMillis());

            File upgradeVersionDir = new File(sb.toString());
            log.info("Upgrade into {}", upgradeVersionDir.getName());
            if (!upgradeVersionDir.exists()) {
                boolean mkdirs = FileUtility.mkdirs(upgradeVersionDir);
                if (!mkdirs) {
                    log.warn("Unable to upgrade, failed to create the upgrade directory={}", upgradeVersionDir.getAbsolutePath());
                    return false;
                }
            }

            // The jar is read from the upgrade folder itself by its plain name as chosen in
            // getCurrentPatch.
            File upgradeFile = new File(upgradePath + "/" + upgradeName);
            try {
                log.info("Upgrade extracting {}", upgradeFile.getName());
                FileUtility.unzip(upgradeFile, upgradeVersionDir);
            } catch (Throwable e) {
                log.warn("Unable to upgrade, failed to extract the upgrade. upgradeFile={}, upgradeVersionDir={}", upgradeFile, upgradeVersionDir, e);
                return false;
            }

            PropertiesUtil upgradeProps = new PropertiesUtil();
            File upgradePropsFile = new File(upgradeVersionDir, "upgrade.properties");
            log.info("Upgrade reading {}", upgradePropsFile);
            // A missing upgrade.properties or any read error aborts the patch, while a bad "keep"
            // value only logs and continues with the default of 2.
            try (InputStream in = new FileInputStream(upgradePropsFile)) {
                upgradeProps.getProperties().load(in);
                log.info("Upgrade properties: {}", upgradeProps.getProperties());
                keep = upgradeProps.getOptionalInt("keep", 2);
            } catch (NumberFormatException e) {
                log.warn("Invalid 'keep' property in upgrade.properties. upgradePropsFile={}", upgradePropsFile, e);
            } catch (FileNotFoundException e) {
                log.warn("Unable to upgrade, could not find upgrade.properties. upgradePropsFile={}", upgradePropsFile, e);
                return false;
            } catch (Throwable e) {
                log.warn("Unable to upgrade, failed to read upgrade.properties. upgradePropsFile={}", upgradePropsFile, e);
                return false;
            }

            // Are we supposed to run a special preflight?
            String preflightClassName = upgradeProps.getOptional("preflightClassname");
            // Any failure in the preflight class is logged and the upgrade continues; the class is
            // loaded from the extracted folder and must implement IPreflight.
            if (LangUtils.hasValue(preflightClassName)) {
                try {
                    log.info("Loading preflightClassName={}", preflightClassName);
                    DynamicClassLoader cl = new DynamicClassLoader(upgradeVersionDir);
                    Class<?> c = cl.loadClass(preflightClassName);
                    IPreflight preflight = (IPreflight) c.newInstance();
                    log.info("Executing preflight={}", preflight);
                    preflight.execute(app);
                    log.info("DONE Executing preflight={}", preflight);
                } catch (Throwable e) {
                    log.warn("Failed to execute preflightClassName={}", preflightClassName, e);
                }
            }
            // Runs after extraction and preflight, just before the upgrade command is launched.
            app.cleanup(false);

            // A blank command leaves success true, so an archive with no script still counts as
            // installed.
            boolean success = true;
            final String command = upgradeProps.getRequired("command");
            if (StringUtils.isNotBlank(command)) {
                log.info("Attempting to run upgrade script: {}", command);
                Stopwatch sw = new Stopwatch();
                // Success means the command was started as reported by execUpgradeCommand; the
                // elapsed time logged covers only the launch.
                success = execUpgradeCommand(command, upgradeVersionDir);
                if (success) {
                    log.info("Upgrade script has been started successfully, cmd={}, milliseconds={}", command, sw.getElapsed());
                } else {
                    log.info("Failure while attempting to start the upgrade script, cmd={}, milliseconds={}", command, sw.getElapsed());
                }
            } else {
                log.info("No upgrade command specified!");
            }

            return success;
        } finally {
            // Runs on every exit after validation, including extraction and properties failures,
            // using whatever keep value was read by then.
            prePatchCleanup(upgradePath, patchVersion, keep);
        }
    }

    /**
     * Protected so a subclass can replace how the upgrade command is launched; the extracted
     * folder is passed as the working location.
     */
    protected boolean execUpgradeCommand(String command, File upgradeVersionDir) {
        return SystemUtil.executeCommand(command, upgradeVersionDir, true);
    }

    /**
     * Deletes files in the upgrade directory belonging to older versions (up to the given version), keeping only the
     * newest {@code keep} versions.
     */
    private void prePatchCleanup(String upgradePath, long version, int keep) {
        // Prunes by version number, not by name, so jars and extracted folders of one version are
        // removed together.
        log.debug("Upgrade cleanup, upgradePath={}, version={}, keep={}", upgradePath, version, keep);
        File upgradePathFile = new File(upgradePath);
        // A missing, non-directory or unreadable upgrade folder makes cleanup a no-op.
        if (!upgradePathFile.exists() || !upgradePathFile.isDirectory() || !upgradePathFile.canRead()) {
            return;
        }

        File[] upgradeFiles = upgradePathFile.listFiles();
        Set<Long> versions = new HashSet<>();
        if (upgradeFiles != null) {
            for (File current : upgradeFiles) {
                long v = PatchListBuilder.getVersionNumber(current.getName());
                // Only versions up to the one being applied are counted, so newer downloads are
                // never among the deleted.
                if (v > 0 && v <= version) {
                    versions.add(v);
                }
            }
        }

        List<Long> sortedVersions = new ArrayList<>(versions);
        Collections.sort(sortedVersions);
        // Example: versions {3, 4, 5} with keep 2 give deleteCount 1, so only entries whose names
        // start with "3" are deleted; with keep 3 or more nothing is removed.
        int deleteCount = sortedVersions.size() - keep;
        if (deleteCount < 1) {
            return;
        }
        List<Long> deletedVersions = sortedVersions.subList(0, deleteCount);
        for (Long deleteVersion : deletedVersions) {
            log.debug("Cleanup {}", deleteVersion);
            for (File current : upgradeFiles) {
                if (current.getName().startsWith("" + deleteVersion)) {
                    try {
                        log.trace("Delete {}", current.getName());
                        FileUtility.deleteAll(current);
                    } catch (Exception e) {
                        log.warn("Unable to cleanup file={}", current.getName(), e);
                    }
                }
            }
        }
    }

    /**
     * Look in upgrade folder for patch
     *
     * @return String or null
     */
    private String getCurrentPatch(CPService app, boolean forceUpgrade) {
        log.trace("PatchManager.getCurrentPatch()");

        File path = CpsFolders.CpsFoldersConfig.UPGRADE.getValue().toFile();
        File[] files = path.listFiles();

        // Long.MAX_VALUE means no cap; it stays uncapped when forced, when the model has no
        // authority version, or when reading it throws.
        long authorityVersion = Long.MAX_VALUE;
        if (!forceUpgrade) {
            try {
                Long version = app.getModel().getAuthorityVersion();
                if (version != null) {
                    authorityVersion = version;
                }
            } catch (Throwable e) {
                log.warn("Unable to determine server version.", e);
            }
        }

        File patchFile = null;
        long smallestVersion = Long.MAX_VALUE;
        if (files != null) {
            for (File file : files) {
                // Only regular files ending in ".jar", in any letter case, are candidates; folders
                // left by earlier extractions are ignored.
                if (file.isFile() && file.getName().toLowerCase().endsWith(".jar")) {
                    long ourVersion = CPVersion.getVersion();
                    long patchVersion = PatchListBuilder.getVersionNumber(file.getName());

                    // Keeps the lowest eligible version not above the authority version, so
                    // patches are applied one version at a time; with equal versions, the one
                    // listed later wins.
                    if (patchVersion <= smallestVersion && patchVersion <= authorityVersion) {

                        // Example with local version 5 build 10: jars 5_12, 6 and 7 under
                        // authority version 6 yield 5_12; a jar 5_8 is never picked, and 7 exceeds
                        // the cap.
                        if (patchVersion == ourVersion) {
                            long patchBuildNumber = PatchListBuilder.getBuildNumber(file.getName());
                            long ourBuildNumber = CPVersion.getBuildNumberAsLong();
                            if (ourBuildNumber < patchBuildNumber) {
                                // Same version, so only patch if the build number is newer
                                smallestVersion = patchVersion;
                                patchFile = file;
                            }
                        } else if (patchVersion > ourVersion) {
                            smallestVersion = patchVersion;
                            patchFile = file;
                        }
                    }
                }
            }
        }

        if (patchFile != null) {
            log.debug("Found upgrade, file={}", patchFile);
            return patchFile.getName();
        }
        return null;
    }
}
