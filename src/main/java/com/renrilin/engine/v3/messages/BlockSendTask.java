/*
 * Queues one transport block of a transaction for sending; the aggregator adds it to that
 * transaction's file data item.
 */
package com.renrilin.engine.v3.messages;

import com.renrilin.engine.v3.datapipe.ADataPipeTransaction;

/**
 * Sends one block of a file's transaction; its size is the block's transport bytes.
 */
public class BlockSendTask extends AbstractSendTask {

	private final TransportBlock transportBlock;

	public BlockSendTask(ADataPipeTransaction txn, TransportBlock transportBlock) {
		super(txn);
		this.transportBlock = transportBlock;
	}

	public TransportBlock getTransportBlock() {
		return transportBlock;
	}

	@Override
	public int size() {
		// A block with no data, such as a deduplicated one, counts as size 0 instead of failing.
		return transportBlock.getData() == null ? 0 : transportBlock.getData().length;
	}

	@Override
	public String toString() {
		return "BlockSendTask[txn=" + getTransaction().getTransactionId() + ", " + transportBlock + "]";
	}
}
