/*
 * Reports a remote peer's ended session, keeping the session so listeners can tell which one
 * ended.
 */
package com.renrilin.peer.event;

import com.renrilin.messaging.Session;
import com.renrilin.peer.RemotePeer;

/**
 * The session with the remote peer has ended.
 */
public class DisconnectedEvent extends PeerEvent {

    private static final long serialVersionUID = -2424467050930961522L;

    /**
     * Transient, so a deserialized event has no session.
     */
    private final transient Session session;

    public DisconnectedEvent(Object source, RemotePeer targetPeer, Session session) {
        super(source, targetPeer);
        this.session = session;
    }

    /**
     * The session that ended.
     */
    public Session getSession() {
        return session;
    }
}
