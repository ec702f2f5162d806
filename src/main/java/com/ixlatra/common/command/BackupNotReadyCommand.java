/*
 * Reports a not-ready code to the backup source found from a source and target guid.
 */
package com.ixlatra.common.command;

import com.renrilin.backup.BackupNotReadyCode;
import com.renrilin.backup.BackupServerV1;

import java.util.logging.Logger;

public class BackupNotReadyCommand extends ACommonCommand {

    private static final Logger log = Logger.getLogger(BackupNotReadyCommand.class.getName());

    @Override
    public void execute(CommandResult result, String... args) throws Exception {
        // Any argument count other than three makes the command return silently. The order here is
        // source guid, target guid, code name, not the target-flag triple used by other commands.
        if (args.length == 3) {
            boolean ready = false;
            final long sourceGuid = Long.parseLong(args[0]);
            final long targetGuid = Long.parseLong(args[1]);
            // valueOf throws IllegalArgumentException if the name is not an exact constant name.
            final BackupNotReadyCode code = BackupNotReadyCode.valueOf(args[2]);

            final BackupServerV1 backupSource = getBackupSource(sourceGuid, targetGuid);
            if (backupSource != null) {
                backupSource.backupNotReady(code);
            } else {
                log.info("BackupSource NOT FOUND running backup.ready/notRead service command! sourceGuid=" + sourceGuid
                        + ", targetGuid=" + targetGuid);
            }
        }
    }

}
