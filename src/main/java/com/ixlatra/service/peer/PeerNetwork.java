/*
 * Looks up the authority's node and, for each other node, its split authority guid and the
 * destination it serves. Both maps are copied in the constructor, so later changes to the caller's
 * maps do not reach this network. A lookup for a guid that is not in a map returns null. Nothing
 * changes the maps after construction.
 */
package com.ixlatra.service.peer;

import com.renrilin.keys.ComputerGuid;
import com.renrilin.keys.DestinationGuid;

import java.util.HashMap;
import java.util.Map;

/**
 * The peers this computer messages, as the messenger looks them up: the authority, and for a storage node (a
 * computer of a storage destination) the split authority that answers for it and the destination it serves. A node
 * that cannot be reached directly is reached through one of those.
 */
public class PeerNetwork {

	/** A computer of the network. */
	public static final class Node {

		/**
		 * The only state of a node; Node is final and the guid cannot be replaced.
		 */
		private final ComputerGuid guid;

		public Node(ComputerGuid guid) {
			this.guid = guid;
		}

		public ComputerGuid getGuid() {
			return guid;
		}

		@Override
		public String toString() {
			return "Node[" + guid + "]";
		}
	}

	private final Node authority;
	/**
	 * Keys are node guids; values are split authority guids as plain Long values, unlike the typed
	 * keys.
	 */
	private final Map<ComputerGuid, Long> splitAuthorities;
	/**
	 * Keys are storage node guids; values are the destinations they serve.
	 */
	private final Map<ComputerGuid, DestinationGuid> destinations;

	/**
	 * @param splitAuthorities the split authority guid of each node that has one
	 * @param destinations the destination each storage node serves
	 */
	public PeerNetwork(ComputerGuid authorityGuid, Map<ComputerGuid, Long> splitAuthorities,
			Map<ComputerGuid, DestinationGuid> destinations) {
		this.authority = new Node(authorityGuid);
		// Copies both maps into new HashMaps; a null map argument fails here with a
		// NullPointerException.
		this.splitAuthorities = new HashMap<>(splitAuthorities);
		this.destinations = new HashMap<>(destinations);
	}

	public Node getAuthority() {
		return authority;
	}

	/**
	 * @return null when the node has no split authority
	 */
	public Long getSplitAuthorityGuidForNodeGuid(ComputerGuid nodeGuid) {
		return splitAuthorities.get(nodeGuid);
	}

	/**
	 * @return null when the node serves no destination this network knows
	 */
	public DestinationGuid getDestinationForNodeGuid(ComputerGuid nodeGuid) {
		return destinations.get(nodeGuid);
	}
}
