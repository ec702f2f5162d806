/*
 * Sent by RemotePeer.keepAlive, at most once per interval for each peer.
 */
package com.renrilin.peer.message;

/**
 * Sent on an otherwise quiet peer session so both ends see it is still alive.
 */
public class KeepAliveMessage extends PeerMessage {

    private static final long serialVersionUID = -2897604413870155391L;

    /**
     * The class's serialVersionUID serves as its fixed remote id.
     */
    public long getRemoteId() {
        return serialVersionUID;
    }
}
