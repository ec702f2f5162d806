/*
 * A reply naming a client guid the sending super peer holds; the sender is found from the session.
 */
package com.renrilin.peer.message;

/**
 * The answer to a PeerDiscoverMessage: the client guid is connected to the sending super peer.
 */
public class PeerDiscoveredMessage extends SuperPeerMessage {

    private static final long serialVersionUID = -6184329573094517258L;

    private long guid;

    /**
     * Leaves guid at 0.
     */
    public PeerDiscoveredMessage() {
    }

    public PeerDiscoveredMessage(long guid) {
        this.guid = guid;
    }

    public long getGuid() {
        return guid;
    }

    public long getRemoteId() {
        return serialVersionUID;
    }
}
