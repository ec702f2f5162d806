/*
 * Optionally stores a new backup status taken from the first argument, then resets the backup
 * status check. The argument is uppercased before the enum lookup. An unknown value is logged as a
 * warning and leaves the config unchanged, but the reset still runs, just as it does when no
 * arguments are given.
 */
package com.ixlatra.service.command;

import com.ixlatra.common.command.CommandResult;
import com.ixlatra.common.util.CPRule;

import java.util.logging.Level;
import java.util.logging.Logger;

public class BackupStatusCommand extends AServiceCommand {
    private static final Logger log = Logger.getLogger(BackupStatusCommand.class.getName());

    public void execute(CommandResult result, String... args) throws Exception {
        if (args.length > 0) {
            String newStatusValue = args[0].toUpperCase();
            try {
                CPRule.BackupStatus newStatus = CPRule.BackupStatus.valueOf(newStatusValue);
                // set the new status
                app.getConfig().serviceBackup.backupStatus.set(newStatus);
            } catch (IllegalArgumentException e) {
                log.log(Level.WARNING, "Unknown BackupStatus: " + newStatusValue);
            }
        }
        app.getBackupController().resetBackupStatusCheck();
    }
}
