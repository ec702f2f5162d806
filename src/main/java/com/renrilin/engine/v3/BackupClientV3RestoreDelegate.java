/*
 * Ties the inherited restore handling to one plan: setRestoreJob records the plan UID with the
 * job, and the plan-keyed start and stop calls act only when their UID equals the recorded one.
 * fileRestoreStarted fills in a fixed rule id taken once from DefaultBackupRule.
 */
package com.renrilin.engine.v3;

import com.renrilin.backup.handler.rule.DefaultBackupRule;
import com.renrilin.backup.manifest.SecureFileVersion;
import com.renrilin.backup.restore.BackupClientRestoreDelegate;
import com.renrilin.backup.restore.RestoreJob;
import com.renrilin.backup.restore.RestoreMetadata;
import com.renrilin.keys.PlanUid;

/**
 * The restore of a v3 backup client: the backup client's restore (BackupClientRestoreDelegate) of one job, which
 * belongs to one plan; requests naming another plan leave it alone.
 */
public class BackupClientV3RestoreDelegate extends BackupClientRestoreDelegate {

    /** The rule a restored file is written with: v3 archives keep no rule per file. */
    private static final short RULE_ID = new DefaultBackupRule().getRuleId();

    /**
     * Volatile, so a UID set or cleared on one thread is seen by threads calling start or stop.
     * Null means no job; since equals returns false for null, start and stop then do nothing.
     */
    private volatile PlanUid planUid;

    public BackupClientV3RestoreDelegate(BackupClientV3 backupClient) {
        super(backupClient);
    }

    /** Drops the job (and the plan it belongs to). */
    public void clearRestoreJob() {
        // The inherited job is closed before the UID is cleared.
        close();
        planUid = null;
    }

    public void setRestoreJob(PlanUid planUid, RestoreJob job) {
        this.planUid = planUid;
        setRestoreJob(job);
    }

    public void startRestore(PlanUid planUid) {
        if (planUid.equals(this.planUid)) {
            startRestore();
        }
    }

    public void stopRestore(PlanUid planUid, boolean cancelled) {
        if (planUid.equals(this.planUid)) {
            stopRestore(cancelled);
        }
    }

    public void fileRestoreStarted(SecureFileVersion secureFileVersion, int numBlocks, RestoreMetadata restoreMetadata) {
        fileRestoreStarted(secureFileVersion, RULE_ID, numBlocks, restoreMetadata);
    }
}
