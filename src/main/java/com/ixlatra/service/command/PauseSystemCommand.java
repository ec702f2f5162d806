package com.ixlatra.service.command;

import com.ixlatra.common.command.CommandResult;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Pause the backup system for a given number of minutes
 * Allowed to be paused for days
 */
public class PauseSystemCommand extends AServiceCommand {

    private static final Logger log = Logger.getLogger(PauseSystemCommand.class.getName());

    public PauseSystemCommand() {
    }

    @Override
    public void execute(CommandResult result, String... args) throws Exception {
        // Used when there is no argument, more than one argument, or a number that fails to parse.
        // In every case the system still pauses.
        long durationInMillis = 24 * 60 * 60 * 1000l; // default to one day

        if (args.length > 0 && args.length == 1) {
            try {
                int minutes = Integer.parseInt(args[0]);
                // The int is widened to long before multiplying. For example, 90 minutes gives
                // 5,400,000 ms.
                durationInMillis = minutes * 60000L;
            } catch (NumberFormatException e) {
                log.log(Level.WARNING, "Unable to pause system via command. " + e.getMessage(), e);
            }
        }
        app.getBackupController().pause(durationInMillis);
    }
}
