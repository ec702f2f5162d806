/*
 * Adds connection callbacks to the message-only IReceiver, so a client's receiver can track when
 * its link to the server comes and goes.
 */
package com.renrilin.messaging.ui;

/**
 * The receiver of a UIClient; it also hears when the client has connected to the server and when it has lost it.
 */
public interface IClientReceiver extends IReceiver {

    /**
     * The server has accepted the client's message type.
     */
    void connected();

    void disconnected();
}
