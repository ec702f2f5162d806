package com.renrilin.backup.message;

import com.renrilin.messaging.security.ISecureMessage;

/**
 * A backup client message that is sent only over a secured session.
 */
public interface ISecureBackupClientMessage extends IBackupClientMessage, ISecureMessage {
}
