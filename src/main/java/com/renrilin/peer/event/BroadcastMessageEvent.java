/*
 * Carries a received PeerBroadcastMessage; its target peer is the remote peer the message arrived
 * from, read through the message's session.
 */
package com.renrilin.peer.event;

import com.renrilin.peer.message.PeerBroadcastMessage;

/**
 * A super peer received a broadcast from another super peer.
 */
public class BroadcastMessageEvent extends PeerEvent {

    private static final long serialVersionUID = 1297634190553218826L;

    /**
     * Transient, so it is not written when the event is serialized; a deserialized event holds
     * null.
     */
    private final transient PeerBroadcastMessage message;

    public BroadcastMessageEvent(Object source, PeerBroadcastMessage message) {
        super(source, message.getRemotePeer());
        this.message = message;
    }

    public PeerBroadcastMessage getMessage() {
        return message;
    }
}
