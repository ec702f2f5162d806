/*
 * Holds the connect info of the peer whose session became ready, as the constructor got it; the
 * getter and toString hand it back unchanged.
 */
package com.ixlatra.service.event;

import com.renrilin.service.peer.PeerConnectInfo;

/**
 * Posted on the service's event bus when a session to a peer is ready.
 */
public class PeerReadyEvent {

	private final PeerConnectInfo peerConnectInfo;

	public PeerReadyEvent(PeerConnectInfo peerConnectInfo) {
		this.peerConnectInfo = peerConnectInfo;
	}

	public PeerConnectInfo getPeerConnectInfo() {
		return peerConnectInfo;
	}

	@Override
	public String toString() {
		return "PeerReadyEvent[" + peerConnectInfo + "]";
	}
}
