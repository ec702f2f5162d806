/*
 * Resets the archive properties of the entity named by the arguments while keeping two timestamps,
 * then rebuilds the backup stats; it needs BackupEntityV1 to reach the manifest manager.
 */
package com.ixlatra.common.command;

import com.renrilin.backup.BackupEntityV1;
import com.renrilin.backup.manifest.BackupArchiveProperties;

public class BackupResetPropsCommand extends ACommonCommand {

    @Override
    public void execute(CommandResult result, String... args) throws Exception {
        final BackupEntityV1 be = getBackupEntity(args);
        if (be != null) {
            // Reset clears all archive properties except these two timestamps, which are restored
            // before storing. The stats are created afresh after the store, from the reset values.
            final BackupArchiveProperties props = be.getManifestMgr().getProperties();
            // Both values are captured into locals before reset; the same props object is then
            // reused, so the restore writes into the reset instance before it is stored.
            final long lastBackupTimestamp = props.getLastBackupTimestamp();
            final long lastCompletedCheckTimestamp = props.getLastCompletedCheckTimestamp();
            props.reset();
            props.setLastBackupTimestamp(lastBackupTimestamp);
            props.setLastCompletedCheckTimestamp(lastCompletedCheckTimestamp);
            props.store();
            be.getManifestMgr().createBackupStats();
        }
    }

}
