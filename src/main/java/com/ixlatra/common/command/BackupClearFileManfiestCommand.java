/*
 * Clears the file manifest of the backup entity named by the argument triple. It opens the
 * manifest through the entity's manifest manager and always hands it back afterwards. A missing
 * entity or manifest leaves the command doing nothing except logging.
 */
package com.ixlatra.common.command;

import com.renrilin.backup.BackupEntityV1;
import com.renrilin.backup.manifest.AgentManifest;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class BackupClearFileManfiestCommand extends ACommonCommand {

    private static final Logger log = Logger.getLogger(BackupClearFileManfiestCommand.class.getName());

    @Override
    public void execute(CommandResult result, String... args) throws Exception {
        final BackupEntityV1 be = getBackupEntity(args);
        if (be != null) {
            final AgentManifest manifest = be.getManifestMgr().openManifest();
            if (manifest != null) {
                try {
                    manifest.getFileManifest().clear();
                } catch (IOException e) {
                    log.log(Level.WARNING, "Exception clearing file manifest " + e + ", " + be, e);
                } finally {
                    // Runs even when clearing throws, so the opened manifest is always returned to
                    // its manager.
                    be.getManifestMgr().closeManifest(manifest);
                }
            } else {
                log.info("Failed to open Manifest during FMF clear...skipping");
            }
        }
    }

}
