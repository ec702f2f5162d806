/*
 * Looks up the backup entity named by the arguments and clears its manifest; when none is found it
 * does nothing and sets no error.
 */
package com.ixlatra.common.command;

import com.renrilin.backup.IBackupEntity;

public class BackupClearManifestCommand extends ACommonCommand {

    @Override
    public void execute(CommandResult result, String... args) throws Exception {
        // Destructive: the entity's backed-up data is lost.
        final IBackupEntity be = getBackupEntity(args);
        if (be != null) {
            be.clearManifest();
        }
    }

}
