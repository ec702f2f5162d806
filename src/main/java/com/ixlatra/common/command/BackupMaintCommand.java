/*
 * Starts archive maintenance for the entity named by the first three arguments. A connected client
 * entity maintains its archive directly. A server entity may first apply optional flags, then
 * queues a maintenance job. Optional arguments are positional and nested: index 3
 * verifySourceLength, 4 verifyRestore, 5 required, 6 resetReduceState, and each is read only when
 * every earlier index is present.
 */
package com.ixlatra.common.command;

import com.renrilin.backup.BackupClientV1;
import com.renrilin.backup.BackupEntityV1;
import com.renrilin.backup.BackupServerV1;
import com.renrilin.backup.manifest.BackupArchiveProperties;
import com.renrilin.backup.manifest.target.TargetArchiveProperties;
import com.renrilin.backup.manifest.target.TargetManifestManager;
import com.renrilin.exception.DebugException;

import java.util.logging.Level;
import java.util.logging.Logger;

public class BackupMaintCommand extends ACommonCommand {

    private static final Logger log = Logger.getLogger(BackupMaintCommand.class.getName());

    @Override
    public void execute(CommandResult result, String... args) throws Exception {
        final BackupEntityV1 be = getBackupEntity(args);
        if (be != null) {
            // A client entity that is not connected is only logged, and no maintenance runs.
            if (be.isBackupClient()) {
                final BackupClientV1 target = (BackupClientV1) be;
                if (target.isConnected()) {
                    target.maintainArchive(false);
                } else {
                    log.warning("BackupTarget NOT CONNECTED running backup.maint," + be);
                }
            } else {
                final BackupServerV1 source = (BackupServerV1) be;
                boolean required = false;
                try {
                    // With exactly three arguments all options are skipped and a non-required job
                    // is queued.
                    if (args.length >= 4) {
                        final boolean verifySourceLength = Boolean.parseBoolean(args[3]);
                        if (verifySourceLength) {
                            log.info("backup.maint Setting verifySourceLength to true. " + be);
                            final BackupArchiveProperties props = source.getManifestMgr()
                                    .getProperties();
                            props.setVerifySourceLength(true).store();
                        }
                        if (args.length >= 5) {
                            final boolean verifyRestore = Boolean.parseBoolean(args[4]);
                            if (verifyRestore) {
                                log.info("backup.maint Setting verifyRestore to true. " + be);
                                final BackupArchiveProperties props = source.getManifestMgr()
                                        .getProperties();
                                ((TargetArchiveProperties) props).setVerifyRestore(true).store();
                            }
                            if (args.length >= 6) {
                                required = Boolean.parseBoolean(args[5]);
                                if (required) {
                                    log.info("backup.maint Required is true. " + be);
                                }
                                // Exact equality: with eight or more arguments the reset flag is
                                // ignored.
                                if (args.length == 7) {
                                    final boolean resetReduceState = Boolean.parseBoolean(args[6]);
                                    if (resetReduceState) {
                                        // The maintenance manager is stopped and given a second to
                                        // settle before the reduce state is reset to OFF and
                                        // stored.
                                        source.getBackupManager().getMaintenanceManager().stop();
                                        Thread.sleep(1000);
                                        log.info("backup.maint Resetting reduce state. " + be);
                                        final BackupArchiveProperties props = source.getManifestMgr()
                                                .getProperties();
                                        props.setReduceState(BackupArchiveProperties.ReduceState.OFF).store();
                                    }
                                }
                            }
                        }
                    }
                    // Reached only if every option step succeeded. The value of required parsed
                    // from index 5 is passed on, and it stays false when that argument is absent.
                    source.getBackupManager().getMaintenanceManager().addMaintJob(be.getSourceId(), be.getTargetId(), true, true,
                            required, null);
                } catch (Exception e) {
                    DebugException d = new DebugException("Exception running maint "
                            + e + ", " + source, e);
                    log.log(Level.WARNING, d.getMessage(), d);
                }
            }
        }
    }

}
