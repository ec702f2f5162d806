/*
 * Calls the backup controller's forceIdle; arguments are ignored and no result is set.
 */
package com.ixlatra.service.command;

import com.ixlatra.common.command.CommandResult;

/**
 * force.idle: the backup runs as if the user were idle until auto.idle (ServiceCommand's form; the UI sends it
 * while its window is active).
 */
public class ForceIdleCommand extends AServiceCommand {

    @Override
    public void execute(CommandResult result, String... args) throws Exception {
        app.getBackupController().forceIdle();
    }
}
