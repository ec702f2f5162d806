/*
 * Looks up this computer's backup client for the destination guid and asks it to validate its
 * manifest; no result is set.
 */
package com.ixlatra.service.command;

import com.ixlatra.common.CPErrors;
import com.ixlatra.common.command.CommandResult;
import com.renrilin.backup.BackupClientV1;

/**
 * backup.validate &lt;guid&gt;: validates the archive at that destination against this computer's (ServiceCommand's
 * form); an unknown destination does nothing.
 */
public class BackupValidateCommand extends AServiceCommand {

    @Override
    public void execute(CommandResult result, String... args) throws Exception {
        // Exactly one argument: none, or two or more, give the usage error, whereas backup.replace
        // ignores extra arguments.
        if (args.length != 1) {
            result.setError(CPErrors.Command.USAGE);
            return;
        }
        // A guid that is not a number throws NumberFormatException out of execute.
        final BackupClientV1 target = app.getBackupController().getBackupClientV1(Long.parseLong(args[0]));
        if (target != null) {
            target.validateManifest();
        }
    }
}
