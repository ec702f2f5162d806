/*
 * Finds the archive this computer holds for a source guid and asks it to prune its file histories;
 * no result is set.
 */
package com.ixlatra.service.command;

import com.ixlatra.common.command.CommandResult;
import com.renrilin.backup.BackupServerV1;

import java.util.logging.Logger;

/**
 * pruneFileHistories &lt;sourceGuid&gt; (ServiceCommand's name and form, exactly one argument, else the usage
 * error): backup.pruneFileHistories of the archive this computer holds for that source. An unknown guid is logged.
 */
public class PruneFileHistoriesCommand extends AServiceCommand {

    private static final Logger log = Logger.getLogger(PruneFileHistoriesCommand.class.getName());

    @Override
    public void execute(CommandResult result, String... args) throws Exception {
        if (args.length != 1) {
            result.setUsageError();
            return;
        }
        // A guid that is not a number throws NumberFormatException out of execute.
        final long guid = Long.parseLong(args[0]);
        final BackupServerV1 bs = app.getBackupController().getBackupSource(guid);
        if (bs != null) {
            bs.pruneFileHistories();
        } else {
            // Only logged at info level; the command result carries no error.
            log.info("BackupServerV1 NOT FOUND running pruneFileHistories service command! guid=" + guid);
        }
    }
}
