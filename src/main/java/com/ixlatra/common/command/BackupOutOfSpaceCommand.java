/*
 * Passes out-of-space stats, or null, to the backup source found for the source and target guids
 * in args[0] and args[1].
 */
package com.ixlatra.common.command;

import com.renrilin.backup.BackupServerV1;
import com.renrilin.backup.manifest.OutOfSpaceStats;

import java.util.logging.Logger;

public class BackupOutOfSpaceCommand extends ACommonCommand {

    private static final Logger log = Logger.getLogger(BackupOutOfSpaceCommand.class.getName());

    @Override
    public void execute(CommandResult result, String... args) throws Exception {
        // Fewer than two args does nothing and logs nothing, while args past the third are
        // ignored; a non-numeric guid throws NumberFormatException.
        if (args.length >= 2) {
            final long sourceGuid = Long.parseLong(args[0]);
            final long targetGuid = Long.parseLong(args[1]);
            final BackupServerV1 backupSource = getBackupSource(sourceGuid, targetGuid);
            if (backupSource != null) {
                // With only two args a null stats object is passed. A third arg must name an
                // OutOfSpaceReason, and its stats get an allotted value of 10.
                OutOfSpaceStats oos = null;
                if (args.length >= 3) {
                    final String reason = args[2];
                    // valueOf needs the exact constant name, case included, so any other reason
                    // throws IllegalArgumentException before setOutOfSpace is reached.
                    oos = new OutOfSpaceStats(OutOfSpaceStats.OutOfSpaceReason.valueOf(reason));
                    oos.setAllotted(10L);
                }
                backupSource.setOutOfSpace(oos);
            } else {
                // Also reached when init has not supplied the app, since the lookup then returns
                // null.
                log.info("BackupSource NOT FOUND running backup.outOfSpace service command! sourceGuid=" + sourceGuid
                        + ", targetGuid=" + targetGuid);
            }
        }

    }

}
