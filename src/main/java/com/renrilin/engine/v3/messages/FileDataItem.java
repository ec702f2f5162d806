/*
 * Groups, for one transaction id, the transport blocks a batch carries and, once set, the file's
 * version. TransportBlockAggregator builds one per transaction, and the item is serialized inside
 * the backup data message.
 */
package com.renrilin.engine.v3.messages;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * What a delivery batch carries for one transaction (one file): the blocks of it in the batch, and the file's
 * version when the batch ends the file.
 */
public class FileDataItem implements java.io.Serializable {

	private static final long serialVersionUID = 1L;

	private final long txId;
	/**
	 * Blocks keep the order they were added in, which is the order of their tasks in the batch.
	 */
	private final List<TransportBlock> transportBlocks = new ArrayList<>();
	private FileVersionInfo fileVersionInfo;

	public FileDataItem(long txId) {
		this.txId = txId;
	}

	public long getTxId() {
		return txId;
	}

	public List<TransportBlock> getTransportBlocks() {
		// A read-only view; blocks enter only through addTransportBlock.
		return Collections.unmodifiableList(transportBlocks);
	}

	/** The file's version, or null when the batch holds only some of its blocks. */
	public FileVersionInfo getFileVersionInfo() {
		return fileVersionInfo;
	}

	public void addTransportBlock(TransportBlock block) {
		transportBlocks.add(block);
	}

	public void setFileVersionInfo(FileVersionInfo fileVersionInfo) {
		// A later call replaces an earlier version.
		this.fileVersionInfo = fileVersionInfo;
	}

	@Override
	public String toString() {
		return "FileDataItem[txId=" + txId + ", blocks=" + transportBlocks.size() + ", version=" + fileVersionInfo + "]";
	}
}
