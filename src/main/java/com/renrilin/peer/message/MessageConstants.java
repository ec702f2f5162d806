package com.renrilin.peer.message;

/**
 * Keys the peer layer keeps in a peer session.
 */
public interface MessageConstants {

    /**
     * The RemotePeer at the other end of the session.
     */
    String REMOTE_PEER = "REMOTE_PEER";
}
