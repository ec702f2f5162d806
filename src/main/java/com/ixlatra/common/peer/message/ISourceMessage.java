package com.ixlatra.common.peer.message;

import com.renrilin.messaging.IMessage;

/**
 * A message a backup source sends to another computer.
 */
public interface ISourceMessage extends IMessage {
}
