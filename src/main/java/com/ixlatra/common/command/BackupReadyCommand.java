/*
 * Tells the backup source for a source and target guid pair that it is ready again for the given
 * BackupNotReadyCode.
 */
package com.ixlatra.common.command;

import com.renrilin.backup.BackupNotReadyCode;
import com.renrilin.backup.BackupServerV1;

import java.util.logging.Logger;

public class BackupReadyCommand extends ACommonCommand {

    private static final Logger log = Logger.getLogger(BackupReadyCommand.class.getName());

    @Override
    public void execute(CommandResult result, String... args) throws Exception {
        // Same argument rules as the not-ready command: exactly three args, or nothing happens.
        // This one calls backupReady instead.
        if (args.length == 3) {
            boolean ready = true;
            final long sourceGuid = Long.parseLong(args[0]);
            final long targetGuid = Long.parseLong(args[1]);
            // The code is parsed before the source lookup, so an unknown name throws
            // IllegalArgumentException even when no source matches the guids.
            final BackupNotReadyCode code = BackupNotReadyCode.valueOf(args[2]);

            final BackupServerV1 backupSource = getBackupSource(sourceGuid, targetGuid);
            if (backupSource != null) {
                backupSource.backupReady(code);
            } else {
                // A missing source, including when app is unset, is only logged and backupReady is
                // not called.
                log.info("BackupSource NOT FOUND running backup.ready/notRead service command! sourceGuid=" + sourceGuid
                        + ", targetGuid=" + targetGuid);
            }
        }
    }

}
