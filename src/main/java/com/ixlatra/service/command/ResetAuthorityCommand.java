/*
 * Calls the peer's disconnectAndRemoveCPC and returns its answer as the result; arguments are
 * ignored and nothing reconnects here.
 */
package com.ixlatra.service.command;

import com.ixlatra.common.command.CommandResult;

/**
 * resetAuthority: the authority is disconnected and dropped from the peers (PeerController.disconnectAndRemoveCPC);
 * the next connect to it (the connect check, a login) adds it again from the social network or the authority config.
 */
public class ResetAuthorityCommand extends AServiceCommand {

    @Override
    public void execute(CommandResult result, String... args) throws Exception {
        result.setResult(app.getPeer().disconnectAndRemoveCPC());
    }
}
