/*
 * Carries a full PeerLocation, so the receiver can connect to the found peer directly.
 */
package com.renrilin.peer.message;

import com.renrilin.peer.PeerLocation;

/**
 * The location of a peer that was looked for.
 */
public class PeerFoundMessage extends PeerMessage {

    private static final long serialVersionUID = -1645367022081729917L;

    private PeerLocation location;

    /**
     * Leaves location null.
     */
    public PeerFoundMessage() {
    }

    public PeerFoundMessage(PeerLocation location) {
        this.location = location;
    }

    public PeerLocation getLocation() {
        return location;
    }

    public long getRemoteId() {
        return serialVersionUID;
    }
}
