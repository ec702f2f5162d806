/*
 * Client message with no payload of its own, placed in the BACKUP message group; its remote id is
 * its serialVersionUID.
 */
package com.renrilin.backup.message.backup;

import com.renrilin.backup.message.ABackupMessage;
import com.renrilin.backup.message.IBackupClientMessage;
import com.renrilin.messaging.mde.MessageGroup;
import com.renrilin.messaging.mde.MessageGroupType;

@MessageGroup(MessageGroupType.BACKUP)
public final class BackupStartedMessage extends ABackupMessage implements IBackupClientMessage {

    static final long serialVersionUID = 946762340259649412L;

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

}
