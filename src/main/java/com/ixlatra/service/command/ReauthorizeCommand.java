/*
 * Passes straight to the peer's sendAuthorize; arguments are ignored and no result is set.
 */
package com.ixlatra.service.command;

import com.ixlatra.common.command.CommandResult;

/**
 * reauthorize: logs in to the authority again with the stored login key (ServiceCommand's form:
 * PeerController.sendAuthorize, which skips it unless this computer is authenticated on the authority's licence).
 */
public class ReauthorizeCommand extends AServiceCommand {

    @Override
    public void execute(CommandResult result, String... args) throws Exception {
        app.getPeer().sendAuthorize();
    }
}
