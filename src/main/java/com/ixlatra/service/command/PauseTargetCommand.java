/*
 * Pauses backup to one target. The first argument is the target id, the second is a duration in
 * minutes, and an optional third is a backup set id, all passed to the UI's pause call.
 */
package com.ixlatra.service.command;

import com.ixlatra.common.CPErrors;
import com.ixlatra.common.command.CommandResult;
import com.renrilin.utils.Time;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Pause a target
 */
public class PauseTargetCommand extends AServiceCommand {

    private static final Logger log = Logger.getLogger(PauseTargetCommand.class.getName());

    public PauseTargetCommand() {
    }

    @Override
    public void execute(CommandResult result, String... args) throws Exception {
        if (args.length >= 2) {
            try {
                long guid = Long.parseLong(args[0]);
                int minutes = Integer.parseInt(args[1]);
                long durationInMillis = minutes * 60000L;
                // A positive duration resumes at now plus the duration; for example, 30 minutes
                // adds 1,800,000 ms. Zero or negative passes 0.
                long resumeTime = (durationInMillis > 0) ? Time.getNowInMillis() + durationInMillis : 0;

                Long backupSetId = null;
                if (args.length > 2) {
                    backupSetId = new Long(args[2]);
                }
                app.getUI().pauseBackupTarget(guid, backupSetId, resumeTime, null);
            } catch (Exception e) {
                // Parse and pause failures are only logged, and the result is not marked as an
                // error.
                log.log(Level.WARNING, "Unable to pause target via command. " + e.getMessage(), e);
            }
        } else {
            result.setError(CPErrors.Command.USAGE);
        }
    }
}
