/*
 * Maps one keyword to a UI message built from the service's current state and broadcasts it to
 * every connected UI client. Then reports the message together with whether a client of the CPT
 * app code is connected.
 */
package com.ixlatra.service.command;

import com.ixlatra.common.CPConstant;
import com.ixlatra.common.command.CommandResult;
import com.ixlatra.service.ui.message.AlertCountMessage;
import com.ixlatra.service.ui.message.StatusTrayMessage;
import com.ixlatra.service.ui.message.TrayPopupMessage;
import com.renrilin.messaging.IMessage;

/**
 * tray app|stats|login|command: sends the tray (the UI clients of the tray's message type) one of the service's
 * messages to it, to test that side of the UI socket: app and login - the status it asks for at its start
 * (authorized, upgrading), stats - the count of new alerts, command - the popup that the app still runs. The result
 * is the message sent and whether a tray is connected.
 */
public class TrayCommand extends AServiceCommand {

    @Override
    public void execute(CommandResult result, String... args) throws Exception {
        // Lowercased first, so "Stats" or "STATS" match; a missing keyword throws the usage
        // exception.
        final String what = getArgument(0, true, args).toLowerCase();
        final IMessage msg;
        if (what.equals("app") || what.equals("login")) {
            msg = new StatusTrayMessage(app.getModel().isAuthorized(), app.isUpgrading());
        } else if (what.equals("stats")) {
            // The count is 1 when any new desktop alert exists and 0 otherwise, never the actual
            // number of alerts.
            msg = new AlertCountMessage(app.getModel().getAlerts().isNewDesktopAlert() ? 1 : 0);
        } else if (what.equals("command")) {
            msg = new TrayPopupMessage(TrayPopupMessage.Popup.STILL_RUNNING);
        } else {
            // An unknown keyword sets the usage error and sends nothing.
            result.setUsageError();
            return;
        }
        app.getUI().sendBroadcast(msg);
        // The connection check runs after the broadcast, so a message sent while no tray is
        // connected is reported with trayConnected=false.
        result.setResult(msg + ", trayConnected=" + app.getUI().isConnected(CPConstant.AppCode.CPT));
    }
}
