/*
 * Ignores its arguments and runs the entity check of the app's backup, which must be a
 * BackupManager.
 */
package com.ixlatra.common.command;

import com.renrilin.backup.BackupManager;

public class BackupEntityCheckCommand extends ACommonCommand {

    @Override
    public void execute(CommandResult result, String... args) throws Exception {
        ((BackupManager) app.getBackup()).performBackupEntityCheck();
    }

}
