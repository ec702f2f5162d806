/*
 * Gets the authority's guid from the service and passes it to the peer's reconnect, whose return
 * value becomes the result; arguments are ignored.
 */
package com.ixlatra.service.command;

import com.ixlatra.common.command.CommandResult;

/**
 * reconnectAuthority (ra): the connection to the authority is closed and made again now, as "reconnect" does for a
 * computer. The result is whether the authority is among the peers.
 */
public class ReconnectAuthorityCommand extends AServiceCommand {

    @Override
    public void execute(CommandResult result, String... args) throws Exception {
        result.setResult(app.getPeer().reconnect(app.getCPC().getGuid()));
    }
}
