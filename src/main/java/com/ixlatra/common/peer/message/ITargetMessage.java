package com.ixlatra.common.peer.message;

import com.renrilin.messaging.IMessage;

/**
 * A message a backup target sends to another computer.
 */
public interface ITargetMessage extends IMessage {
}
