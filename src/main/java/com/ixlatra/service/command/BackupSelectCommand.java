/*
 * Sets the BackupSelector logger to FINER, then wakes the backup selector with the ServiceCommand
 * wakeup code. Arguments are ignored, and the raised level stays in place after the command
 * returns.
 */
package com.ixlatra.service.command;

import com.ixlatra.common.command.CommandResult;
import com.renrilin.backup.WakeupCode;
import com.renrilin.backup.selector.BackupSelector;

import java.util.logging.Level;
import java.util.logging.Logger;

public class BackupSelectCommand extends AServiceCommand {

    public void execute(CommandResult result, String... args) throws Exception {
        // Raise selector logging before waking it up
        Logger.getLogger(BackupSelector.class.getName()).setLevel(Level.FINER);
        app.getBackupController().wakeupSelector(WakeupCode.ServiceCommand);
    }
}
