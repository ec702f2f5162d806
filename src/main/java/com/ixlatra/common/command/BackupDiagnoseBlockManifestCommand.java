/*
 * Looks up a backup entity from the first three args through the base command's lookup and asks it
 * to diagnose its block manifest, passing two optional boolean flags.
 */
package com.ixlatra.common.command;

import com.renrilin.backup.BackupEntityV1;

import java.util.logging.Logger;

public class BackupDiagnoseBlockManifestCommand extends ACommonCommand {

    private static final Logger log = Logger.getLogger(BackupDiagnoseBlockManifestCommand.class.getName());

    @Override
    public void execute(CommandResult result, String... args) throws Exception {
        final BackupEntityV1 be = getBackupEntity(args);
        if (be != null) {
            // Optional args[3] (verifyChecksums) and args[4] (dumpToCSV) default to false. args[4]
            // is read only when args[3] is present.
            boolean verifyChecksums = false;
            boolean dumpToCSV = false;
            if (args.length > 3) {
                // Only "true", ignoring case, gives true, so a value such as "yes" or "1" leaves
                // the flag false.
                verifyChecksums = Boolean.parseBoolean(args[3]);
                if (args.length > 4) {
                    dumpToCSV = Boolean.parseBoolean(args[4]);
                }
            }
            log.info("Diagnose BMF command: verifyChecksums=" + verifyChecksums + ", dumpToCSV=" + dumpToCSV + ", " + be);
            // Runs only for a found entity; a null lookup was already logged by getBackupEntity.
            be.diagnoseBlockManifest(verifyChecksums, dumpToCSV);
        }

    }

}
