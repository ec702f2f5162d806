/*
 * Wraps each delivery batch in one BackupDataMessage and sends it to a fixed remote peer, refusing
 * up front when that peer is not connected.
 */
package com.renrilin.engine.v3.send;

import com.renrilin.engine.v3.messages.BackupDataMessage;
import com.renrilin.engine.v3.messages.DeliveryBatch;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.peer.RemotePeer;
import com.renrilin.peer.exception.PeerException;
import com.renrilin.peer.exception.PeerUnavailableException;

/**
 * Sends a data pipe's delivery batches to its storage destination's peer, one message a batch.
 */
public class SendTaskMessageSender {

	private static final Logger log = LoggerFactory.getLogger(SendTaskMessageSender.class, "V3E::");

	private final RemotePeer targetPeer;

	public SendTaskMessageSender(RemotePeer targetPeer) {
		this.targetPeer = targetPeer;
	}

	public RemotePeer getTargetPeer() {
		return targetPeer;
	}

	/**
	 * @throws PeerUnavailableException when the peer is not connected
	 */
	public void convertAndSend(DeliveryBatch batch) throws PeerException {
		// Checked first, so no message is built for a disconnected peer.
		if (!targetPeer.isConnected()) {
			throw new PeerUnavailableException("Not connected to " + targetPeer);
		}
		// The message copies the batch's items into its own list, so the batch need not be kept
		// after sending.
		BackupDataMessage message = new BackupDataMessage(batch.getFileDataItems());
		log.debug("Sending {} file data items to {}", batch.getFileDataItems().size(), targetPeer);
		targetPeer.sendMessage(message);
	}
}
