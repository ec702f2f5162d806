/*
 * Calls the backup controller's autoIdle; arguments are ignored and no result is set.
 */
package com.ixlatra.service.command;

import com.ixlatra.common.command.CommandResult;

/**
 * auto.idle: the backup goes back to telling idle from active by itself (ServiceCommand's form; the UI sends it
 * when its window is no longer active and when a UI session ends).
 */
public class AutoIdleCommand extends AServiceCommand {

    @Override
    public void execute(CommandResult result, String... args) throws Exception {
        app.getBackupController().autoIdle();
    }
}
