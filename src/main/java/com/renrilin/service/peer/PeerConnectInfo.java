package com.renrilin.service.peer;

/**
 * A peer the service has connected to: its guid and whether it is the authority.
 */
public class PeerConnectInfo {

	private final long guid;
	private final boolean authority;

	public PeerConnectInfo(long guid, boolean authority) {
		this.guid = guid;
		this.authority = authority;
	}

	public long getGuid() {
		return guid;
	}

	public boolean isAuthority() {
		return authority;
	}

	@Override
	public String toString() {
		return "PeerConnectInfo[guid=" + guid + ", authority=" + authority + "]";
	}
}
