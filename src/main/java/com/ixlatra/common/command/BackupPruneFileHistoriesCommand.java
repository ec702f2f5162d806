/*
 * Asks the backup source for a source and target guid pair to prune its file histories.
 */
package com.ixlatra.common.command;

import com.renrilin.backup.BackupServerV1;

import java.util.logging.Logger;

public class BackupPruneFileHistoriesCommand extends ACommonCommand {

    private static final Logger log = Logger.getLogger(BackupPruneFileHistoriesCommand.class.getName());

    @Override
    public void execute(CommandResult result, String... args) throws Exception {
        // Needs exactly two args, the source and target guids. Any other count does nothing and
        // logs nothing.
        if (args.length == 2) {
            // A non-numeric guid throws NumberFormatException out of execute before any lookup.
            final long sourceGuid = Long.parseLong(args[0]);
            final long targetGuid = Long.parseLong(args[1]);
            // Returns null when init has not supplied the app, which ends in the not-found log
            // below.
            final BackupServerV1 bs = getBackupSource(sourceGuid, targetGuid);
            if (bs != null) {
                bs.pruneFileHistories();
            } else {
                log.info("BackupSource NOT FOUND running pruneFileHistories service command! sourceGuid=" + sourceGuid
                        + ", targetGuid=" + targetGuid);
            }
        }
    }
}
