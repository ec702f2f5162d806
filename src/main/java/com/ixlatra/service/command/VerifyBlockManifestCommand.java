/*
 * Picks one backup entity on this computer by direction and guid, in the same way as
 * diagnose.blockManifest, and runs its block-manifest verification; no result is set.
 */
package com.ixlatra.service.command;

import com.ixlatra.common.command.CommandResult;
import com.ixlatra.service.backup.BackupController;
import com.renrilin.backup.BackupEntityV1;

import java.util.logging.Logger;

/**
 * verify.blockManifest &lt;target&gt; &lt;guid&gt; (ServiceCommand's name and form, exactly two arguments, else the
 * usage error): backup.verifyBlockManifest, not deep, with this computer at the other end, i.e. its backup to
 * that target ("true") or the archive it holds for that source. An unknown guid is logged.
 */
public class VerifyBlockManifestCommand extends AServiceCommand {

    private static final Logger log = Logger.getLogger(VerifyBlockManifestCommand.class.getName());

    @Override
    public void execute(CommandResult result, String... args) throws Exception {
        // Exactly two arguments; a third, such as a flag, gives the usage error instead of being
        // ignored.
        if (args.length != 2) {
            result.setUsageError();
            return;
        }
        // "true" in any case picks the backup client; any other text picks the source archive.
        final boolean target = Boolean.parseBoolean(args[0]);
        // A value that is not a number throws NumberFormatException out of execute.
        final long guid = Long.parseLong(args[1]);
        final BackupController bc = app.getBackupController();
        final BackupEntityV1 be = target ? bc.getBackupClientV1(guid) : bc.getBackupSource(guid);
        if (be != null) {
            be.verifyBlockManifest(false);
        } else {
            // Only logged at info level; the command result carries no error.
            log.info("IBackupEntity NOT FOUND running verify.blockManifest service command! target=" + target + ", guid=" + guid);
        }
    }
}
