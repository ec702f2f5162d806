package com.ixlatra.common.peer.message;

import com.renrilin.messaging.IMessage;

/**
 * The messages with which two computers set up backup between them once they are connected.
 */
public interface IPeerBackupSetupMessage extends IMessage {
}
