package com.renrilin.messaging.peer;

import com.renrilin.peer.PeerGroup;

/**
 * The peer layer as the engine sees it: the group of remote peers this computer is connected to (the service's
 * Peer gives it).
 */
public interface IPeerLayer {

	PeerGroup getPeerGroup();
}
