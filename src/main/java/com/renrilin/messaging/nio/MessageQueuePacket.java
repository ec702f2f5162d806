/*
 * Carries a batch of messages from one connection into the message queue. The connection is fixed
 * at construction, while the list and enqueuedTime are changed in place by the code that fills and
 * queues the packet.
 */
package com.renrilin.messaging.nio;

import com.renrilin.messaging.IMessage;

import java.util.ArrayList;
import java.util.List;

/**
 * The messages read from one connection, handed to the MessageQueue as one unit so that a worker delivers them in
 * order. The connection reuses its packet once the worker reports the messages handled.
 */
class MessageQueuePacket {

	final MessageConnection connection;

	final List<IMessage> messages = new ArrayList<IMessage>();

	/**
	 * Stays 0 until the queuing side sets it, and it appears in toString either way.
	 */
	long enqueuedTime;

	MessageQueuePacket(MessageConnection connection) {
		this.connection = connection;
	}

	@Override
	public String toString() {
		return "MessageQueuePacket[" + connection + ", #messages=" + messages.size() + ", enqueuedTime=" + enqueuedTime + "]";
	}
}
