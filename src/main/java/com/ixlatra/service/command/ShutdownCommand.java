/*
 * Overrides the common shutdown command so that, in the service, it logs and then stops the
 * service through CPService.
 */
package com.ixlatra.service.command;

import com.ixlatra.common.command.CommandResult;
import com.ixlatra.service.CPService;

import java.util.logging.Logger;

public class ShutdownCommand extends com.ixlatra.common.command.ShutdownCommand {

    private static final Logger log = Logger.getLogger(ShutdownCommand.class.getName());

    @Override
    public void execute(CommandResult result, String... args) throws Exception {
        log.info("Exiting via service command");
        CPService.stop();
    }
}
