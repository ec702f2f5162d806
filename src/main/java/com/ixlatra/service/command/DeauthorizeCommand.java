/*
 * Deauthorizes this computer, and refuses while an upgrade is running. When the peer is connected
 * and logged in to the CPC and the model asks for reauthorization, the request is forwarded to the
 * CPC. Otherwise deauthorization happens locally with a null first argument.
 */
package com.ixlatra.service.command;

import com.ixlatra.common.CPErrors;
import com.ixlatra.common.command.CommandResult;
import com.ixlatra.service.peer.CPCDeauthorizeBlockingRequestor;

import java.util.logging.Logger;

public class DeauthorizeCommand extends AServiceCommand {
    private static final Logger log = Logger.getLogger(DeauthorizeCommand.class.getName());

    public void execute(CommandResult result, String... args) throws Exception {
        if (app.isUpgrading()) {
            log.fine("Upgrading.");
            result.setError(CPErrors.Global.UPGRADING);
            return;
        }

        boolean alreadyConnected = app.getPeer().isConnected(app.getCPC().getGuid()) && app.getPeer().isCPCLoggedIn();
        if (alreadyConnected && app.getModel().isReauthorize()) {
            sendToCPC(result);
        } else {
            app.deauthorize(null, "Command 'deauthorize'");
        }
    }

    /**
     * The requester runs on its own thread. The result only says the command was forwarded and
     * does not wait for the CPC's outcome.
     */
    private void sendToCPC(CommandResult result) {
        CPCDeauthorizeBlockingRequestor requester = new CPCDeauthorizeBlockingRequestor(app, null, false, false);
        new Thread(requester).start();
        result.setResult("Command forwarded to CPC.");
    }
}
