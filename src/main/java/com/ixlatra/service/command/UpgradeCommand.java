/*
 * Drives a test upgrade by leaving marker files on disk, running the patch manager and stopping
 * the service when a patch is needed. One marker sits in the upgrade folder and one in the working
 * directory. A later check decides success from which markers still exist, together with the patch
 * manager's test-upgrade file. A cleanup method deletes all three files.
 */
package com.ixlatra.service.command;

import com.ixlatra.common.command.CommandResult;
import com.ixlatra.service.CPService;
import com.ixlatra.service.CpsFolders;
import com.ixlatra.service.upgrade.PatchManager;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class UpgradeCommand extends AServiceCommand {
    private static final Logger log = LoggerFactory.getLogger(UpgradeCommand.class, "TEST_UPGRADE:: ");
    
    /**
     * This is a relative path, so it resolves against the process's working directory, unlike
     * INITIATED, which is resolved under the upgrade folder.
     */
    private static final Path SHOULD_GET_REMOVED = Paths.get("test_upgrade_should_get_removed_on_upgrade");
    private static final Path INITIATED = Paths.get("test_upgrade_initiated");

    @Override
    public void execute(CommandResult result, String... args) throws Exception {
        // Files.createFile fails if the file already exists, so a marker left from an earlier run
        // aborts the command before patching unless testUpgradeCleanup ran first.
        Files.createFile(getUpgradeInitiatedPath());
        Files.createFile(SHOULD_GET_REMOVED);
        PatchManager patchManager = app.getPatchManager();
        boolean patchNeeded = patchManager.run(false, true);
        if (patchNeeded) {
            log.info("Stopping to run a patch.");
            // The service is stopped only when the patch manager reports that a patch must run.
            CPService.stop();
        }
    }
    
    /**
     * @return True if the upgrade was initiated and either the test upgrade file exists
     * or the file that should get removed on upgrade is gone. False otherwise.
     */
    public static boolean isUpgradedSuccessfully() {
        boolean upgradeInitiated = isUpgradeInitiated();
        boolean shouldGetRemovedFileExists = Files.exists(SHOULD_GET_REMOVED);
        boolean testUpgradeFileExists = Files.exists(PatchManager.getTestUpgradePath());
        log.info("upgradeInitiated={}, shouldGetRemovedFileExists={}, testUpgradeFileExists={}",
                upgradeInitiated, shouldGetRemovedFileExists, testUpgradeFileExists);
        // Example: with the initiated marker present and the working-directory marker deleted, the
        // result is true even if the test-upgrade file is absent; without the initiated marker it
        // is always false.
        return upgradeInitiated && (testUpgradeFileExists || !shouldGetRemovedFileExists);
    }

    /**
     * @return  True if the [upgrade directory]/test_upgrade_initiated exists,
     *          False otherwise.
     */
    public static boolean isUpgradeInitiated() {
        return Files.exists(getUpgradeInitiatedPath());
    }

    /**
     * Delete test_upgrade_* files.
     */
    static void testUpgradeCleanup() {
        // The three deletes share one try block, so an IOException on an earlier file skips the
        // deletes after it.
        try {
            Files.deleteIfExists(getUpgradeInitiatedPath());
            Files.deleteIfExists(SHOULD_GET_REMOVED);
            Files.deleteIfExists(PatchManager.getTestUpgradePath());
        } catch (IOException e) {
            log.error("Failed to clean up test upgrade", e);
        }
    }

    private static Path getUpgradeInitiatedPath() {
        Path upgradePath = CpsFolders.CpsFoldersConfig.UPGRADE.getValue();
        return upgradePath.resolve(INITIATED);
    }
}
