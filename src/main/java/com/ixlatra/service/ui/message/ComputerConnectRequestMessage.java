/*
 * Names the computer to connect to by a long guid, 0 until set; fromObject copies it from another
 * instance, and toString prints it.
 */
package com.ixlatra.service.ui.message;

import com.renrilin.messaging.message.RequestMessage;

/**
 * Asks the service to connect to a computer now.
 */
public class ComputerConnectRequestMessage extends RequestMessage implements IServiceMessage {

    private static final long serialVersionUID = -3120502076550265424L;

    private long guid;

    public ComputerConnectRequestMessage() {
    }

    public ComputerConnectRequestMessage(long guid) {
        this.guid = guid;
    }

    public long getGuid() {
        return this.guid;
    }

    @Override
    public void fromObject(Object o) {
        // Unchecked cast: any other type throws ClassCastException, and super.fromObject is not
        // called, so only guid is taken.
        final ComputerConnectRequestMessage msg = (ComputerConnectRequestMessage) o;
        this.guid = msg.guid;
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

    @Override
    public String toString() {
        return super.toString() + "[ guid=" + this.guid + " ]";
    }
}
