/*
 * Resets the connect-attempt count on the peer group of the app's underlying Peer, logging at INFO
 * first; when that Peer is null it does nothing.
 */
package com.ixlatra.common.command;

import com.renrilin.peer.Peer;

import java.util.logging.Logger;

public class ResetConnectAttemptsCommand extends ACommonCommand {
    private static final Logger log = Logger.getLogger(ResetConnectAttemptsCommand.class.getName());

    @Override
    public void execute(CommandResult result, String... args) throws Exception {
        final Peer peer = app.getPeer().getPeer();
        if (peer != null) {
            log.info("resetConnectAttempts Resetting connection attempts");
            peer.getPeerGroup().resetConnectAttempts();
        }
    }

}
