/*
 * Verifies the block manifest of the entity chosen by the arguments; a missing entity is skipped
 * without error.
 */
package com.ixlatra.common.command;

import com.renrilin.backup.IBackupEntity;

public class BackupVerifyBlockManifestCommand extends ACommonCommand {

    @Override
    public void execute(CommandResult result, String... args) throws Exception {
        final IBackupEntity be = getBackupEntity(args);
        if (be != null) {
            // Optional args[3] (deep) defaults to false.
            final boolean deep = args.length > 3 && Boolean.parseBoolean(args[3]);
            be.verifyBlockManifest(deep);
        }
    }

}
