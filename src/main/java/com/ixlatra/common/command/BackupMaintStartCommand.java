/*
 * Ignores its arguments and starts the maintenance manager; the cast throws if the backup is no
 * BackupManager.
 */
package com.ixlatra.common.command;

import com.renrilin.backup.BackupManager;

public class BackupMaintStartCommand extends ACommonCommand {

    @Override
    public void execute(CommandResult result, String... args) throws Exception {
        ((BackupManager) app.getBackup()).getMaintenanceManager().start();
    }

}
