package com.renrilin.messaging.ui;

import com.renrilin.messaging.IMessage;

/**
 * A message of a UI session, handed to the session's receiver.
 */
public interface ISessionMessage extends IMessage {
}
