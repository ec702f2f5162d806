/*
 * A peer message carrying a test id, the external port to try and the test type, with no address
 * of its own; getRemoteId gives the type's id and toString shows all three fields.
 */
package com.ixlatra.common.net;

import com.renrilin.peer.message.PeerMessage;

/**
 * A computer asks the authority (ConnectionDiscoveryServer) to connect back to it: on the address the authority sees
 * this session come from, at the external port given; the test id comes back in the validate message.
 */
public class ConnectionDiscoveryAdvertiseMessage extends PeerMessage {

    private static final long serialVersionUID = 3355624761045290861L;

    /**
     * Set by the advertising computer and echoed back in the validate message, which ties that
     * message to this request.
     */
    private long testId;

    private int externalPort;

    private ConnectionDiscoveryType type;

    public ConnectionDiscoveryAdvertiseMessage() {
    }

    public ConnectionDiscoveryAdvertiseMessage(long testId, int externalPort, ConnectionDiscoveryType type) {
        this.testId = testId;
        this.externalPort = externalPort;
        this.type = type;
    }

    public long getTestId() {
        return testId;
    }

    public int getExternalPort() {
        return externalPort;
    }

    public ConnectionDiscoveryType getType() {
        return type;
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

    /**
     * Lists every field.
     */
    @Override
    public String toString() {
        return getClass().getSimpleName() + "[testId=" + testId + ", externalPort=" + externalPort + ", type=" + type + "]";
    }
}
