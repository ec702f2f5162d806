/*
 * An immutable record of a connected peer: its primitive guid, whether it is the authority, and,
 * for a storage peer, the destination it serves.
 */
package com.renrilin.service.peer;

import com.renrilin.keys.DestinationGuid;

/**
 * A peer the service has connected to: its guid and whether it is the authority.
 */
public class PeerConnectInfo {

	/**
	 * A raw long, compared with ComputerGuid.asPrimitive() when matching plan peers.
	 */
	private final long guid;
	private final boolean authority;
	private final DestinationGuid destinationGuid;

	public PeerConnectInfo(long guid, boolean authority) {
		// The two-argument form leaves the destination null.
		this(guid, authority, null);
	}

	/**
	 * @param destinationGuid the destination a storage peer serves (null for the authority)
	 */
	public PeerConnectInfo(long guid, boolean authority, DestinationGuid destinationGuid) {
		this.guid = guid;
		this.authority = authority;
		this.destinationGuid = destinationGuid;
	}

	public DestinationGuid getDestinationGuid() {
		return destinationGuid;
	}

	public long getGuid() {
		return guid;
	}

	public boolean isAuthority() {
		return authority;
	}

	@Override
	public String toString() {
		return "PeerConnectInfo[guid=" + guid + ", authority=" + authority + ", destination=" + destinationGuid + "]";
	}
}
