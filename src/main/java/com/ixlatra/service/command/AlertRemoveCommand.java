/*
 * Removes one custom alert by its key, or clears all alerts, then saves and notifies in the same
 * order as alert.add.
 */
package com.ixlatra.service.command;

import com.ixlatra.common.alert.CustomAlert;
import com.ixlatra.common.command.CommandResult;

/**
 * alert.remove [guid]: removes the custom alert of that guid, or every alert ("all" or no argument); the UIs then get
 * the alerts left (the registry's form of ServiceCommand's "alert.remove").
 */
public class AlertRemoveCommand extends AServiceCommand {

    @Override
    public void execute(CommandResult result, String... args) throws Exception {
        if (args.length > 0 && !"all".equalsIgnoreCase(args[0])) {
            // Keys are the alert class name, a bar and the guid: guid 7 gives
            // "com.ixlatra.common.alert.CustomAlert|7", so only custom alerts can be removed one
            // at a time.
            app.getModel().getAlerts().remove(CustomAlert.class.getName() + "|" + args[0]);
        } else {
            // "ALL" in any case, or no argument, clears every alert, custom or not.
            app.getModel().getAlerts().clear();
        }
        app.getModel().save();
        app.getModel().getAlerts().notifyObservers();
    }
}
