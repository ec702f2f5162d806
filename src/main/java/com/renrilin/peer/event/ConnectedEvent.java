/*
 * Signals that a session with the target peer is ready.
 */
package com.renrilin.peer.event;

import com.renrilin.peer.RemotePeer;

/**
 * A session with the remote peer is ready (secured, where the provider secures sessions).
 */
public class ConnectedEvent extends PeerEvent {

    private static final long serialVersionUID = -719338062487350226L;

    public ConnectedEvent(Object source, RemotePeer targetPeer) {
        super(source, targetPeer);
    }
}
