package com.renrilin.backup.message;

/**
 * A message the destination's backup server sends to the client, where the client's receiver handles it.
 */
public interface IBackupServerMessage extends IBackupMessage {
}
