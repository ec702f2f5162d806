/*
 * A plain Message rather than a peer message, carrying the test id, target guid, type and address;
 * getRemoteId gives its type id, and toString leaves the address out.
 */
package com.ixlatra.common.net;

import com.renrilin.messaging.message.Message;

/**
 * The discovery server's first message on the session it opened to an advertised port: the test id, the guid of
 * the computer it meant to reach, the type, and the address it connected to (4 bytes).
 */
public class ConnectionDiscoveryValidateMessage extends Message {

    private static final long serialVersionUID = 8830453011284620553L;

    /**
     * Echoes the test id of the advertise message.
     */
    private long testId;

    private long peerId;

    private ConnectionDiscoveryType type;

    /**
     * Stored and returned as given, not copied, so a change to the array shows in the message.
     */
    private byte[] address;

    public ConnectionDiscoveryValidateMessage() {
    }

    public ConnectionDiscoveryValidateMessage(long testId, long peerId, ConnectionDiscoveryType type, byte[] address) {
        this.testId = testId;
        this.peerId = peerId;
        this.type = type;
        this.address = address;
    }

    public long getTestId() {
        return testId;
    }

    public long getPeerId() {
        return peerId;
    }

    public ConnectionDiscoveryType getType() {
        return type;
    }

    public byte[] getAddress() {
        return address;
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[testId=" + testId + ", peerId=" + peerId + ", type=" + type + "]";
    }
}
