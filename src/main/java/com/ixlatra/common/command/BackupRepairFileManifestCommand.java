/*
 * Hands the entity chosen by the arguments to repairFileManifest; a missing entity is skipped
 * silently, leaving the result without value or error.
 */
package com.ixlatra.common.command;

import com.renrilin.backup.IBackupEntity;

public class BackupRepairFileManifestCommand extends ACommonCommand {

    @Override
    public void execute(CommandResult result, String... args) throws Exception {
        // The repair is queued as backup work; it runs once the manager's work queue is set up.
        final IBackupEntity be = getBackupEntity(args);
        if (be != null) {
            be.repairFileManifest();
        }
    }

}
