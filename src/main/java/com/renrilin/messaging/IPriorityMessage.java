package com.renrilin.messaging;

/**
 * A message sent ahead of the ordinary messages waiting in a send queue.
 */
public interface IPriorityMessage extends IMessage {
}
