/*
 * Sets the minimal contract for UI receivers, a single catch-all receiveMessage(Message) that
 * implementers add more specific overloads beside.
 */
package com.renrilin.messaging.ui;

import com.renrilin.messaging.message.Message;

/**
 * Receives the session messages of a UI session. A MessageReceiverProxy calls the receiveMessage method that takes
 * the message's own class, or the nearest superclass; receiveMessage(Message) takes whatever no other method does.
 */
public interface IReceiver {

    void receiveMessage(Message message);
}
