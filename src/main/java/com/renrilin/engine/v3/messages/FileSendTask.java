/*
 * Queues the version of a transaction's file for sending; the aggregator sets it on that
 * transaction's file data item and counts the transaction as completing.
 */
package com.renrilin.engine.v3.messages;

import com.renrilin.engine.v3.datapipe.ADataPipeTransaction;

/**
 * Sends the version of a file whose blocks were sent before it in the same transaction; it ends the transaction.
 * Its size counts as the path it carries.
 */
public class FileSendTask extends AbstractSendTask {

	private final FileVersionInfo fileVersionInfo;

	public FileSendTask(ADataPipeTransaction txn, FileVersionInfo fileVersionInfo) {
		super(txn);
		this.fileVersionInfo = fileVersionInfo;
	}

	public FileVersionInfo getFileVersionInfo() {
		return fileVersionInfo;
	}

	@Override
	public int size() {
		// A version with no encrypted path counts as size 0.
		return fileVersionInfo.getEncryptedPath() == null ? 0 : fileVersionInfo.getEncryptedPath().length;
	}

	@Override
	public String toString() {
		return "FileSendTask[txn=" + getTransaction().getTransactionId() + ", " + fileVersionInfo + "]";
	}
}
