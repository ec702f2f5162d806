/*
 * Builds a custom alert from zero to three positional arguments, adds it to the model's alerts,
 * saves the model and then notifies the alert observers.
 */
package com.ixlatra.service.command;

import com.ixlatra.common.alert.CustomAlert;
import com.ixlatra.common.command.CommandResult;

/**
 * alert.add [guid] [title] [message]: adds a custom alert, which the UIs then get (the registry's form of
 * ServiceCommand's "alert.add"). One argument is the message, two the title and message, three the guid, title and
 * message; the guid defaults to the current time in millis.
 */
public class AlertAddCommand extends AServiceCommand {

    @Override
    public void execute(CommandResult result, String... args) throws Exception {
        // Defaults: with no arguments the alert gets the current millis as guid, the title "Alert"
        // and an empty message.
        String guid = "" + System.currentTimeMillis();
        String title = "Alert";
        String message = "";
        // Arguments past the third are ignored.
        if (args.length > 2) {
            guid = args[0];
            title = args[1];
            message = args[2];
        } else if (args.length == 2) {
            title = args[0];
            message = args[1];
        } else if (args.length == 1) {
            message = args[0];
        }
        app.getModel().getAlerts().add(new CustomAlert(guid, title, message, Long.MAX_VALUE));
        // Observers are notified only after the save returns.
        app.getModel().save();
        app.getModel().getAlerts().notifyObservers();
    }
}
