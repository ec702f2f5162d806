/*
 * Holds the connect info of the peer whose session ended, exactly as the constructor got it; the
 * getter and toString both hand it back unchanged.
 */
package com.ixlatra.service.event;

import com.renrilin.service.peer.PeerConnectInfo;

/**
 * Posted on the service's event bus when the session to a peer has ended.
 */
public class PeerDisconnectedEvent {

	private final PeerConnectInfo peerConnectInfo;

	public PeerDisconnectedEvent(PeerConnectInfo peerConnectInfo) {
		this.peerConnectInfo = peerConnectInfo;
	}

	public PeerConnectInfo getPeerConnectInfo() {
		return peerConnectInfo;
	}

	@Override
	public String toString() {
		return "PeerDisconnectedEvent[" + peerConnectInfo + "]";
	}
}
