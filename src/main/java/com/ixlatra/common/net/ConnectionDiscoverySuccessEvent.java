/*
 * A peer event raised with its source and the remote peer that was reached. It carries the text
 * address and external port the peer was reached at, and the test type; toString appends these to
 * the base event text as address:port and type.
 */
package com.ixlatra.common.net;

import com.renrilin.peer.RemotePeer;
import com.renrilin.peer.event.PeerEvent;

/**
 * The discovery server's peer reached a computer at an advertised port: the computer, the address and port it is
 * reached at from outside, and the type of the test.
 */
public class ConnectionDiscoverySuccessEvent extends PeerEvent {

    private static final long serialVersionUID = 2219738562040986337L;

    /**
     * A text address, unlike the byte form in the validate message.
     */
    private final String remoteAddress;

    private final int externalPort;

    private final ConnectionDiscoveryType type;

    public ConnectionDiscoverySuccessEvent(Object source, RemotePeer remotePeer, String remoteAddress, int externalPort,
            ConnectionDiscoveryType type) {
        super(source, remotePeer);
        this.remoteAddress = remoteAddress;
        this.externalPort = externalPort;
        this.type = type;
    }

    public String getRemoteAddress() {
        return remoteAddress;
    }

    public int getExternalPort() {
        return externalPort;
    }

    public ConnectionDiscoveryType getType() {
        return type;
    }

    @Override
    public String toString() {
        return super.toString() + "[" + remoteAddress + ":" + externalPort + ", " + type + "]";
    }
}
