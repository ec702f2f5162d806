/*
 * Adjusts the backup controller's system sleep check from at most one argument. No argument resets
 * the check, and more than one argument is a usage error.
 */
package com.ixlatra.service.command;

import com.ixlatra.common.CPErrors;
import com.ixlatra.common.command.CommandResult;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * set the amount of time we let the system sleep before we backup or if no value is given, then we reset
 */
public class SleepCommand extends AServiceCommand {

    private static final Logger log = Logger.getLogger(SleepCommand.class.getName());

    @Override
    public void execute(CommandResult result, String... args) throws Exception {
        // With one argument, reset or any count of zero or less resets the check, while a positive
        // count such as 15 sets 15 sleep minutes.
        if (args.length == 1) {
            if (args[0].equalsIgnoreCase("reset")) {
                app.getBackupController().getSystemSleepCheck().reset();
            } else {
                try {
                    int min = Integer.parseInt(args[0]);
                    if (min > 0) {
                        app.getBackupController().getSystemSleepCheck().setSleepMinutes(min);
                    } else {
                        app.getBackupController().getSystemSleepCheck().reset();
                    }
                } catch (NumberFormatException e) {
                    // Non-numeric input is only logged, leaving the setting and the result
                    // unchanged.
                    log.log(Level.WARNING, "Unable to set sleep minutes, " + e.getMessage(), e);
                }
            }
        } else if (args.length == 0) {
            app.getBackupController().getSystemSleepCheck().reset();
        } else {
            result.setError(CPErrors.Command.USAGE);
        }
    }
}
