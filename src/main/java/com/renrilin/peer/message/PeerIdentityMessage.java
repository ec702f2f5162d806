/*
 * Carries only the sender's PeerLocation; the receiver matches it to the sender through the
 * session the message arrived on.
 */
package com.renrilin.peer.message;

import com.renrilin.peer.PeerLocation;

/**
 * The first message each end sends on a ready peer session: its guid and the location it listens on.
 */
public class PeerIdentityMessage extends PeerMessage {

    private static final long serialVersionUID = 7460322716930824018L;

    /**
     * Its guid identifies the sender, and its address is where the sender listens.
     */
    private PeerLocation location;

    /**
     * Leaves location null.
     */
    public PeerIdentityMessage() {
    }

    public PeerIdentityMessage(PeerLocation location) {
        this.location = location;
    }

    public PeerLocation getLocation() {
        return location;
    }

    public long getRemoteId() {
        return serialVersionUID;
    }

    @Override
    public String toString() {
        // The location is appended straight after the superclass's text.
        return super.toString() + "location=" + location;
    }
}
