package com.ixlatra.common;

import com.renrilin.messaging.ILocation;
import com.renrilin.peer.PeerLocation;

/**
 * A computer of the social network: its guid and where its service can be reached.
 */
public class Computer extends PeerLocation {

    private static final long serialVersionUID = -8121622460731587104L;

    public Computer(long guid) {
        super(guid);
    }

    public Computer(long guid, ILocation location) {
        super(guid, location);
    }

    public long getGuid() {
        return getPeerId();
    }
}
