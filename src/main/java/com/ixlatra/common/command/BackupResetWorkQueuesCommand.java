/*
 * Ignores its arguments and asks the BackupManager to reset its work queues; the cast fails if the
 * backup is another kind.
 */
package com.ixlatra.common.command;

import com.renrilin.backup.BackupManager;

public class BackupResetWorkQueuesCommand extends ACommonCommand {

    @Override
    public void execute(CommandResult result, String... args) throws Exception {
        // Drops the queued backup work and closes the session of each entity it was queued for.
        ((BackupManager) app.getBackup()).resetWorkQueues();
    }

}
