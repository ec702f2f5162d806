/*
 * Needs the concrete BackupEntityV1 rather than IBackupEntity to reach its manifest manager; with
 * no matching entity nothing is closed and no error is set.
 */
package com.ixlatra.common.command;

import com.renrilin.backup.BackupEntityV1;

public class BackupCloseManifestCommand extends ACommonCommand {

    @Override
    public void execute(CommandResult result, String... args) throws Exception {
        // Closes the files even while manifest sessions are open; they open again on next use.
        final BackupEntityV1 be = getBackupEntity(args);
        if (be != null) {
            be.getManifestMgr().closeFiles();
        }
    }

}
