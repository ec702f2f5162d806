/*
 * Reads one optional flag and asks the backup sets manager for a rescan.
 */
package com.ixlatra.service.command;

import com.ixlatra.common.command.CommandResult;

/**
 * backup.scan [checkForDeletes]: rescans every backup set now (ServiceCommand's form; its second argument,
 * scanNow, has no form in the engine: it rescans at once).
 */
public class BackupScanCommand extends AServiceCommand {

    @Override
    public void execute(CommandResult result, String... args) throws Exception {
        // A missing flag, or anything but "true" in any case, gives false.
        final boolean checkForDeletes = args.length >= 1 && Boolean.parseBoolean(args[0]);
        // The first argument passed here is always false.
        app.getBackupController().getBackupSetsManager().rescan(false, checkForDeletes);
    }
}
