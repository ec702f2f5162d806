/*
 * Logs the request and forces the peer controller to start the connection discovery client,
 * ignoring any arguments.
 */
package com.ixlatra.service.command;

import com.ixlatra.common.command.CommandResult;

import java.util.logging.Logger;

/**
 * Start Connection Discovery
 */
public class StartConnectionDiscoveryCommand  extends AServiceCommand {

    private static final Logger log = Logger.getLogger(StartConnectionDiscoveryCommand.class.getName());

    @Override
    public void execute(CommandResult result, String... args) throws Exception {
        log.info("Force start connection discovery client");
        app.getPeer().forceStartConnectionDiscovery();
    }
    
}
