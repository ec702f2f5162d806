/*
 * Builds a new connect check and runs it once on the calling thread, ignoring its return value,
 * then puts the connection state into the result.
 */
package com.ixlatra.service.command;

import com.ixlatra.common.command.CommandResult;
import com.ixlatra.service.peer.CPCConnectCheck;

/**
 * safetyConnectCheck: runs the check that keeps this computer connected to the authority now rather than at its next
 * turn (CPCConnectCheck: connects when authorized and not connected). The result is whether the authority is
 * connected afterwards.
 */
public class SafetyConnectCheckCommand extends AServiceCommand {

    @Override
    public void execute(CommandResult result, String... args) throws Exception {
        new CPCConnectCheck(app).performCheck();
        // Read after the check returns, so the result is the state at that moment.
        result.setResult(app.getPeer().isCPCConnected());
    }
}
