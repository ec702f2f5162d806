package com.renrilin.backup.message.manifest.sync;

import com.renrilin.backup.message.IBackupServerMessage;

/**
 * A sync message that the destination sends to the backup client.
 */
public interface IBackupServerSyncMessage extends IBackupServerMessage {
}
