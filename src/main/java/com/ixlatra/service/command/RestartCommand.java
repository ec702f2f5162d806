/*
 * Logs the request and asks the application to restart itself; arguments and the result are
 * ignored.
 */
package com.ixlatra.service.command;

import com.ixlatra.common.command.CommandResult;

import java.util.logging.Logger;

public class RestartCommand extends AServiceCommand {

    private static final Logger log = Logger.getLogger(RestartCommand.class.getName());

    @Override
    public void execute(CommandResult result, String... args) throws Exception {
        log.info("Restarting via service command");
        app.restart();
    }
}
