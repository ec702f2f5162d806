/*
 * A super-peer notice carrying only the guid of a client now connected to the sender.
 */
package com.renrilin.peer.message;

/**
 * Tells the other super peers that the client guid is connected to the sending super peer.
 */
public class PeerAuthorizedMessage extends SuperPeerMessage {

    private static final long serialVersionUID = -4417153049281730086L;

    private long guid;

    /**
     * Leaves guid at 0.
     */
    public PeerAuthorizedMessage() {
    }

    public PeerAuthorizedMessage(long guid) {
        this.guid = guid;
    }

    public long getGuid() {
        return guid;
    }

    /**
     * The remote id is this class's serialVersionUID, a constant.
     */
    public long getRemoteId() {
        return serialVersionUID;
    }
}
