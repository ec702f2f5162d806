/*
 * Base of the peer events: each carries the source that published it and the remote peer it
 * concerns.
 */
package com.renrilin.peer.event;

import com.renrilin.event.Event;
import com.renrilin.peer.RemotePeer;

/**
 * An event a Peer publishes about one of its remote peers.
 */
public abstract class PeerEvent extends Event {

    private static final long serialVersionUID = -3596313850166734914L;

    /**
     * Transient: serialization leaves the peer out, so a deserialized event returns null here.
     */
    private final transient RemotePeer targetPeer;

    public PeerEvent(Object source, RemotePeer targetPeer) {
        super(source);
        this.targetPeer = targetPeer;
    }

    /**
     * The remote peer the event is about.
     */
    public RemotePeer getTargetPeer() {
        return targetPeer;
    }

    @Override
    public String toString() {
        // Prints the peer through RemotePeer.toString, which takes that peer's lock.
        return getClass().getSimpleName() + "[" + targetPeer + "]";
    }
}
