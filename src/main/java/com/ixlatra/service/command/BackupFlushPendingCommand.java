/*
 * Asks the backup sets manager to flush the scheduled files, passing 0L; arguments are ignored and
 * no result is set.
 */
package com.ixlatra.service.command;

import com.ixlatra.common.command.CommandResult;

/**
 * backup.flushPending: the file watcher's scheduled files go to the backup now (ServiceCommand's form).
 */
public class BackupFlushPendingCommand extends AServiceCommand {

    @Override
    public void execute(CommandResult result, String... args) throws Exception {
        app.getBackupController().getBackupSetsManager().flushScheduledFiles(0L);
    }
}
