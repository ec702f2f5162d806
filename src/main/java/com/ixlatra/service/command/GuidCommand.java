package com.ixlatra.service.command;

import com.ixlatra.common.CPErrors;
import com.ixlatra.common.Computer;
import com.ixlatra.common.command.CommandResult;
import com.ixlatra.service.peer.CPCDeauthorizeBlockingRequestor;
import com.renrilin.utils.LangUtils;

import java.util.logging.Level;
import java.util.logging.Logger;

public class GuidCommand extends AServiceCommand {
    private static final Logger log = Logger.getLogger(GuidCommand.class.getName());

    public interface Option {
        String DEACTIVATE = "deactivate";
        String CPC_REQUIRED = "cpc";
        String SHOW = "show";
        String NEW = "new";
    }

    public void execute(CommandResult result, String... args) throws Exception {
        // Without args (or with "show") the current guid is returned.
        // Otherwise the guid is changed to the one given as first param, or to a
        // generated one when called with "new".
        // If the CPC is connected and reauthorization is set, the request is forwarded
        // to the CPC; otherwise the guid is changed locally.
        // When called with "cpc" but the request can't go to the CPC, the command fails.

        result.setCloseCommandUI(true);

        // Parse the args
        boolean reassignIdentity = false;
        boolean cpcRequired = false;
        boolean deactivate = false;
        // Only an empty args array means show. Args that are all empty strings skip the loop and
        // then fail GUID parsing with a usage error.
        boolean show = !LangUtils.hasElements(args);
        boolean generateGuid = false;

        for (String arg : args) {
            if (!LangUtils.hasValue(arg)) continue;
            if (arg.equalsIgnoreCase(Option.DEACTIVATE)) {
                deactivate = true;
            } else if (arg.equalsIgnoreCase(Option.CPC_REQUIRED)) {
                cpcRequired = true;
            } else if (arg.equalsIgnoreCase(CPErrors.Reauthorize.REASSIGN_IDENTITY.name())) {
                reassignIdentity = true;
            } else if (arg.equalsIgnoreCase(Option.SHOW)) {
                show = true;
            } else if (arg.equalsIgnoreCase(Option.NEW)) {
                generateGuid = true;
            }
        }

        if (show) {
            // Showing keeps the command UI open; every other path closes it.
            result.setCloseCommandUI(false);
            result.setResult(app.getGuid());
            return;
        }

        // NEW GUID
        String generated = " NEW"; // param 1
        long newGuid = Computer.generateId();
        // Only args[0] is parsed as the GUID, so an option placed first (e.g. "cpc") gives a usage
        // error. With "new", no arg is parsed.
        if (!generateGuid && args.length > 0) {
            // use PARAMETER
            try {
                // PARAM 1 = newGuid
                newGuid = Long.parseLong(args[0]);
                generated = "";
            } catch (NumberFormatException e) {
                log.log(Level.WARNING, "Unable to parse guid param, must be a long. guid="+args[0]+", e="+e.getMessage(), e);
                result.setUsageError();
                return;
            }
        }

        boolean alreadyConnected = app.getPeer().isConnected(app.getCPC().getGuid()) && app.getPeer().isCPCLoggedIn();
        // REASSIGN_IDENTITY always changes the GUID locally, even when the CPC could take the
        // request.
        if (!reassignIdentity && alreadyConnected && app.getModel().isReauthorize()) {
            // forward to CPC
            sendToCPC(result, newGuid, deactivate, cpcRequired);
        } else {
            // change locally
            if (cpcRequired && app.getModel().isReauthorize()) {
                result.setError(CPErrors.Global.CPC_UNAVAILABLE);
                return;
            }
            runLocal(result, newGuid, generated);

            if (reassignIdentity && result.isSuccess()) {
                // Mark this CP as an identity reassignment.
                app.getModel().getAppState().setReauthorizeError(CPErrors.Reauthorize.REASSIGN_IDENTITY);
                app.getModel().save();
            }
        }
    }

    private void sendToCPC(CommandResult result, long newGuid, boolean deactivate, boolean cpcRequired) {
        if (app.isUpgrading()) {
            log.fine("Upgrading.");
            result.setError(CPErrors.Global.UPGRADING);
            return;
        }

        CPCDeauthorizeBlockingRequestor requester = new CPCDeauthorizeBlockingRequestor(app, newGuid, deactivate, cpcRequired);
        new Thread(requester).start();
        result.setResult("Command forwarded to CPC.");
    }

    private void runLocal(CommandResult result, long newGuid, String generated) {
        long oldGuid = app.getGuid();
        // deauthorize with the new ID
        app.deauthorize(newGuid, false, null, "Command 'guid' " + newGuid + generated);

        // The GUID is read again after deauthorize, so the result reports the GUID the app now
        // holds.
        newGuid = app.getGuid();
        log.info("GUID. Change identity. oldGuid=" + oldGuid + ", newGuid=" + newGuid);
        result.setResult(newGuid);
    }
}
