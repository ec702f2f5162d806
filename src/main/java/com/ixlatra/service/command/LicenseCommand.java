/*
 * Checks the argument, logs the refusal, and answers with an error code and a message; no licence
 * state is read or changed.
 */
package com.ixlatra.service.command;

import com.ixlatra.common.CPErrors;
import com.ixlatra.common.command.CommandResult;

import java.util.logging.Logger;

/**
 * license (lic) free|plus: would give this computer a licence of that type locally. A licence comes only from the
 * authority (its login answer or account change), so the command changes nothing and answers PERMISSION_DENIED.
 */
public class LicenseCommand extends AServiceCommand {

    private static final Logger log = Logger.getLogger(LicenseCommand.class.getName());

    @Override
    public void execute(CommandResult result, String... args) throws Exception {
        // Exactly one argument, free or plus in any case, is accepted; "free plus" or "gold" gives
        // the usage error.
        if (args.length != 1 || !(isOption("free", args) || isOption("plus", args))) {
            result.setUsageError();
            return;
        }
        log.warning("license " + args[0] + " refused, the licence comes only from the authority");
        // Both the error code and a readable result are set, so callers see the reason next to the
        // code.
        result.setError(CPErrors.Global.PERMISSION_DENIED);
        result.setResult("The licence comes only from the authority.");
    }
}
