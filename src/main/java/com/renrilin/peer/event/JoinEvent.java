/*
 * Marks the point at which the target peer is identified on its session.
 */
package com.renrilin.peer.event;

import com.renrilin.peer.RemotePeer;

/**
 * The remote peer has identified itself on its session and the agents are started on it.
 */
public class JoinEvent extends PeerEvent {

    private static final long serialVersionUID = 4301895471635528812L;

    public JoinEvent(Object source, RemotePeer targetPeer) {
        super(source, targetPeer);
    }
}
