/*
 * Looks up this computer's backup client for the destination guid and asks it to replace its
 * manifest; no result is set on success.
 */
package com.ixlatra.service.command;

import com.ixlatra.common.CPErrors;
import com.ixlatra.common.command.CommandResult;
import com.renrilin.backup.BackupClientV1;

/**
 * backup.replace &lt;guid&gt;: replaces the archive at that destination with this computer's (ServiceCommand's
 * form; its include-BMF flag has no form in the engine); an unknown destination does nothing.
 */
public class BackupReplaceCommand extends AServiceCommand {

    @Override
    public void execute(CommandResult result, String... args) throws Exception {
        // Only a missing guid is a usage error; extra arguments are ignored.
        if (args.length < 1) {
            result.setError(CPErrors.Command.USAGE);
            return;
        }
        // A guid that is not a number throws NumberFormatException out of execute.
        final BackupClientV1 target = app.getBackupController().getBackupClientV1(Long.parseLong(args[0]));
        if (target != null) {
            target.replaceManifest();
        }
    }
}
