/*
 * Lets the engine reach remote peers through a PeerGroup lookup by guid. The default send methods
 * build on getPeerGroup, so an implementer supplies only that one method.
 */
package com.renrilin.messaging.peer;

import com.renrilin.keys.ComputerGuid;
import com.renrilin.messaging.ProtoWrapper;
import com.renrilin.peer.PeerGroup;
import com.renrilin.peer.RemotePeer;
import com.renrilin.peer.exception.PeerException;

/**
 * The peer layer as the engine sees it: the group of remote peers this computer is connected to (the service's
 * Peer gives it).
 */
public interface IPeerLayer {

	PeerGroup getPeerGroup();

	/**
	 * Sends the message to the connected peer of the guid; false when the group has no such peer or it is not
	 * connected. A failure on its session is thrown.
	 */
	default boolean sendMessage(long guid, ProtoWrapper message) throws PeerException {
		RemotePeer peer = getPeerGroup().getPeer(guid);
		// A missing or disconnected peer yields false without touching any session, so the caller
		// can tell "not reachable" apart from a send failure.
		if (peer == null || !peer.isConnected()) {
			return false;
		}
		peer.sendMessage(message);
		return true;
	}

	/**
	 * Unwraps the ComputerGuid to its primitive long and delegates, so both overloads share one
	 * lookup and one connection check.
	 */
	default boolean sendMessage(ComputerGuid guid, ProtoWrapper message) throws PeerException {
		return sendMessage(guid.asPrimitive(), message);
	}
}
