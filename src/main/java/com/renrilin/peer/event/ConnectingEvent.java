/*
 * Published by RemotePeer.connect before any address is dialed, with the group's peer as source.
 */
package com.renrilin.peer.event;

import com.renrilin.peer.RemotePeer;

/**
 * A connection to the remote peer is being opened.
 */
public class ConnectingEvent extends PeerEvent {

    private static final long serialVersionUID = 8804715329105637415L;

    public ConnectingEvent(Object source, RemotePeer targetPeer) {
        super(source, targetPeer);
    }
}
