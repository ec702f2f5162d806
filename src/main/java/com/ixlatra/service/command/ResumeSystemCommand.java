/*
 * Calls the backup controller's resume; arguments are ignored and no result is set.
 */
package com.ixlatra.service.command;

import com.ixlatra.common.command.CommandResult;

/**
 * resume.system (resume): ends a pause.system (ServiceCommand's form).
 */
public class ResumeSystemCommand extends AServiceCommand {

    @Override
    public void execute(CommandResult result, String... args) throws Exception {
        app.getBackupController().resume();
    }
}
