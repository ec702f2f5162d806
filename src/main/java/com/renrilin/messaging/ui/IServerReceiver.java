package com.renrilin.messaging.ui;

/**
 * A receiver of the messages that UI clients send to a UIServer.
 */
public interface IServerReceiver extends IReceiver {
}
