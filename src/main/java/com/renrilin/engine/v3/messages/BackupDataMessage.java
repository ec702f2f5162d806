/*
 * Carries a delivery batch's file data items to the destination peer as one serializable message;
 * SendTaskMessageSender builds it from a DeliveryBatch, and the items keep their batch order.
 */
package com.renrilin.engine.v3.messages;

import com.renrilin.messaging.security.ISecureMessage;
import com.renrilin.peer.message.PeerMessage;

import java.util.ArrayList;
import java.util.List;

/**
 * One delivery batch of the v3 engine to its storage destination's peer (sent within the session's encryption):
 * for each file (transaction) in the batch, its blocks (metadata and transport bytes) and, when the batch ends the
 * file, its version.
 */
public class BackupDataMessage extends PeerMessage implements ISecureMessage {

	private static final long serialVersionUID = 3917265411720594311L;

	/**
	 * Declared as ArrayList, a serializable type, and never null: the no-argument constructor
	 * leaves it empty.
	 */
	private ArrayList<FileDataItem> fileDataItems = new ArrayList<>();

	public BackupDataMessage() {
	}

	public BackupDataMessage(List<FileDataItem> fileDataItems) {
		// Copies the list, so later changes to the caller's list do not reach the message; the
		// items themselves are shared.
		this.fileDataItems = new ArrayList<>(fileDataItems);
	}

	public List<FileDataItem> getFileDataItems() {
		// Returns the internal list itself, not a copy.
		return fileDataItems;
	}

	@Override
	public long getRemoteId() {
		// The class's serialVersionUID doubles as its remote id.
		return serialVersionUID;
	}

	@Override
	public String toString() {
		return "BackupDataMessage[" + fileDataItems + "]";
	}
}
