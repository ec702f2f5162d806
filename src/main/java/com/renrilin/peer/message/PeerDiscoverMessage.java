/*
 * A super-peer query carrying the client guid to look for; matched by PeerDiscoveredMessage.
 */
package com.renrilin.peer.message;

/**
 * Asks the other super peers which of them has the client guid.
 */
public class PeerDiscoverMessage extends SuperPeerMessage {

    private static final long serialVersionUID = 1935046127608361762L;

    private long guid;

    /**
     * Leaves guid at 0.
     */
    public PeerDiscoverMessage() {
    }

    public PeerDiscoverMessage(long guid) {
        this.guid = guid;
    }

    public long getGuid() {
        return guid;
    }

    public long getRemoteId() {
        return serialVersionUID;
    }
}
