/*
 * Pairs a block's metadata with its transport bytes for sending; a BlockSendTask carries one, and
 * the aggregator puts it into a file data item.
 */
package com.renrilin.engine.v3.messages;

/**
 * A block as it is sent: its metadata and its transport bytes (compressed and encrypted; none when deduplicated).
 */
public class TransportBlock implements java.io.Serializable {

	private static final long serialVersionUID = 1L;

	private final TransportBlockMetadata transportBlockMetadata;
	/**
	 * Stored as given and returned as is; it may be null, which BlockSendTask.size counts as 0.
	 */
	private final byte[] data;

	public TransportBlock(TransportBlockMetadata transportBlockMetadata, byte[] data) {
		this.transportBlockMetadata = transportBlockMetadata;
		this.data = data;
	}

	public TransportBlockMetadata getTransportBlockMetadata() {
		return transportBlockMetadata;
	}

	public byte[] getData() {
		return data;
	}

	@Override
	public String toString() {
		return "TransportBlock[" + transportBlockMetadata + "]";
	}
}
