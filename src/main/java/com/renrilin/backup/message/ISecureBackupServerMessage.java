package com.renrilin.backup.message;

import com.renrilin.messaging.security.ISecureMessage;

/**
 * A backup server message that is sent only over a secured session.
 */
public interface ISecureBackupServerMessage extends IBackupServerMessage, ISecureMessage {
}
