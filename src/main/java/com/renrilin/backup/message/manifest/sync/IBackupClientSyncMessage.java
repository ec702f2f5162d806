package com.renrilin.backup.message.manifest.sync;

import com.renrilin.backup.message.IBackupClientMessage;

/**
 * A sync message that the backup client sends to its destination.
 */
public interface IBackupClientSyncMessage extends IBackupClientMessage {
}
