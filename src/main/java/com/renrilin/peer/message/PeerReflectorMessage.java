/*
 * Carries the location at which the sending peer runs its Reflector.
 */
package com.renrilin.peer.message;

import com.renrilin.messaging.Location;

/**
 * Tells the remote peer where this peer's reflector can be reached.
 */
public class PeerReflectorMessage extends PeerMessage {

    private static final long serialVersionUID = -5324019846616712033L;

    private Location reflectorLocation;

    /**
     * Leaves the location null.
     */
    public PeerReflectorMessage() {
    }

    public PeerReflectorMessage(Location reflectorLocation) {
        this.reflectorLocation = reflectorLocation;
    }

    public Location getReflectorLocation() {
        return reflectorLocation;
    }

    public long getRemoteId() {
        return serialVersionUID;
    }
}
