/*
 * Picks one backup entity on this computer by direction and guid, logs the request, and runs that
 * entity's block-manifest diagnosis with two optional flags; no result is set.
 */
package com.ixlatra.service.command;

import com.ixlatra.common.command.CommandResult;
import com.ixlatra.service.backup.BackupController;
import com.renrilin.backup.BackupEntityV1;

import java.util.logging.Logger;

/**
 * diagnose.blockManifest &lt;target&gt; &lt;guid&gt; [verifyChecksums] [dumpToCSV] (ServiceCommand's name and form):
 * backup.diagnoseBlockManifest with this computer at the other end, i.e. its backup to that target ("true") or the
 * archive it holds for that source. The flags default to false; an unknown guid is logged.
 */
public class DiagnoseBlockManifestCommand extends AServiceCommand {

    private static final Logger log = Logger.getLogger(DiagnoseBlockManifestCommand.class.getName());

    @Override
    public void execute(CommandResult result, String... args) throws Exception {
        // Required; "true" in any case picks the backup client, and anything else, "yes" included,
        // picks the archive held for a source.
        final boolean target = Boolean.parseBoolean(getArgument(0, true, args));
        // Required; a value that is not a number throws NumberFormatException out of execute.
        final long guid = Long.parseLong(getArgument(1, true, args));
        final BackupController bc = app.getBackupController();
        // Both lookups give a BackupEntityV1, so one diagnosis call serves either direction.
        final BackupEntityV1 be = target ? bc.getBackupClientV1(guid) : bc.getBackupSource(guid);
        if (be != null) {
            // Flags are read by position: "true 5 false true" leaves verifyChecksums false and
            // sets dumpToCSV true.
            final boolean verifyChecksums = args.length > 2 && Boolean.parseBoolean(args[2]);
            final boolean dumpToCSV = args.length > 3 && Boolean.parseBoolean(args[3]);
            log.info("Diagnose BMF command: verifyChecksums=" + verifyChecksums + ", dumpToCSV=" + dumpToCSV + ", " + be);
            be.diagnoseBlockManifest(verifyChecksums, dumpToCSV);
        } else {
            // A guid with no entity is only logged at info level; the command result carries no
            // error.
            log.info("IBackupEntity NOT FOUND running diagnose.blockManifest service command! target=" + target + ", guid=" + guid);
        }
    }
}
