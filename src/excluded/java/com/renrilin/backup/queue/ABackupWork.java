/*
 * Base for queued background work tied to a backup entity. The constructor records the entity's
 * session id, or -1 when there is no entity. isValid later compares that recorded id with the
 * entity's current one, and subclasses supply performWork.
 */
package com.renrilin.backup.queue;

import com.renrilin.backup.BackupEntity;
import com.renrilin.queue.IBackgroundWork;
import com.renrilin.utils.LangUtils;

public abstract class ABackupWork implements IBackgroundWork {
    private final BackupEntity backupEntity;
    private final long sessionId;

    public ABackupWork(BackupEntity backupEntity) {
        this.backupEntity = backupEntity;
        sessionId = (this.backupEntity != null) ? this.backupEntity.getSessionId() : -1;
    }

    public BackupEntity getBackupEntity() {
        return backupEntity;
    }

    /**
     * A null entity, or a recorded id of 0 or less, counts as valid. For example, if 5 was
     * recorded and the entity now reports 6, the result is false.
     */
    public boolean isValid() {
        boolean valid = true;
        if (backupEntity != null && sessionId > 0) {
            valid = backupEntity.getSessionId() == sessionId;
        }

        return valid;
    }

    public abstract void performWork();

    public int getPriority() {
        return 0;
    }

    @Override
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append(LangUtils.getClassShortName(getClass())).append("@").append(hashCode()).append("[ ");

        buffer.append("backupEntity = ").append(backupEntity);

        buffer.append(", sessionId = ").append(sessionId);

        buffer.append("]");

        return buffer.toString();
    }

}
