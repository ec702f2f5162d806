/*
 * Asks the backup to drop the connection named by target flag, source guid and target guid, and
 * logs whether it did.
 */
package com.ixlatra.common.command;

import java.util.logging.Logger;

public class BackupDisconnectCommand extends ACommonCommand {

    private static final Logger log = Logger.getLogger(BackupDisconnectCommand.class.getName());

    @Override
    public void execute(CommandResult result, String... args) throws Exception {
        // There is no length check, so fewer than three arguments throw
        // ArrayIndexOutOfBoundsException out of execute.
        final boolean target = Boolean.parseBoolean(args[0]);
        final long sourceGuid = Long.parseLong(args[1]);
        final long targetGuid = Long.parseLong(args[2]);
        final boolean disconnected = app.getBackup().disconnect(target, sourceGuid, targetGuid);
        log.info("backup.disconnect: disconnected=" + disconnected + ", target=" + target
                + ", sourceGuid=" + sourceGuid + ", targetGuid=" + targetGuid);
    }

}
