/*
 * Adds a fixed peer guid to a Location; toString prints it as guid@fullAddress.
 */
package com.renrilin.peer;

import com.renrilin.messaging.ILocation;
import com.renrilin.messaging.Location;

/**
 * Where a peer can be reached, together with its guid.
 */
public class PeerLocation extends Location {

    private static final long serialVersionUID = -3041285694217342190L;

    private final long peerId;

    /**
     * Sets only the guid; the address part is whatever Location's no-argument constructor leaves.
     */
    public PeerLocation(long peerId) {
        this.peerId = peerId;
    }

    public PeerLocation(long peerId, ILocation location) {
        super(location.getAddress(), location.getPort());
        this.peerId = peerId;
    }

    public long getPeerId() {
        return peerId;
    }

    @Override
    public String toString() {
        return peerId + "@" + getFullAddress();
    }
}
