package com.renrilin.backup.message;

/**
 * A message a backup client sends to the destination, where the backup server's receiver handles it.
 */
public interface IBackupClientMessage extends IBackupMessage {
}
