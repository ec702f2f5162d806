package com.renrilin.messaging.security;

import com.renrilin.messaging.IMessage;

/**
 * A message whose payload is encrypted on a secured session.
 */
public interface ISecureMessage extends IMessage {
}
