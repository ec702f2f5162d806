package com.renrilin.messaging.message;

import com.renrilin.messaging.IMessage;

/**
 * A message that may be dropped, rather than waited for, when the send buffer is full.
 */
public interface IDiscardableMessage extends IMessage {
}
