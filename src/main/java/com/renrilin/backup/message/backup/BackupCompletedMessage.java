/*
 * A marker that the source sends when its run ends. It adds no fields, so the message's type alone
 * carries the news. It is tagged with the BACKUP message group.
 */
package com.renrilin.backup.message.backup;

import com.renrilin.backup.message.ABackupMessage;
import com.renrilin.backup.message.IBackupClientMessage;
import com.renrilin.messaging.mde.MessageGroup;
import com.renrilin.messaging.mde.MessageGroupType;

/**
 * Tells the destination that the source's backup run completed (every file to do was sent).
 */
@MessageGroup(MessageGroupType.BACKUP)
public final class BackupCompletedMessage extends ABackupMessage implements IBackupClientMessage {

    /**
     * Returned by getRemoteId, so this value is also the message's remote id.
     */
    static final long serialVersionUID = 6044318733305946529L;

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

}
