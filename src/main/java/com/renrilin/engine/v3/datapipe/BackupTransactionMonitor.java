/*
 * A listener that a backup data pipe attaches to its transactions to clean up after them. On
 * completion or failure it drops the transaction from the session's state and from the pipe's map
 * of active transactions, which is keyed by transaction id.
 */
package com.renrilin.engine.v3.datapipe;

import java.util.Map;

/**
 * Keeps a backup data pipe's books on one transaction: once it has ended (completed or failed) it is no longer
 * pending for its session nor active in the pipe.
 */
class BackupTransactionMonitor implements BackupDataPipeTransaction.BackupDataPipeTxnListener {

	private final SessionTransactionState sessionState;
	/**
	 * The map is shared with the pipe and keyed by transaction id; this class only removes from
	 * it.
	 */
	private final Map<Long, ? extends ADataPipeTransaction> activeTransactions;

	BackupTransactionMonitor(SessionTransactionState sessionState, Map<Long, ? extends ADataPipeTransaction> activeTransactions) {
		this.sessionState = sessionState;
		this.activeTransactions = activeTransactions;
	}

	@Override
	public void transactionStarted(BackupDataPipeTransaction txn) {
	}

	@Override
	public void transactionComplete(BackupDataPipeTransaction txn) {
		ended(txn);
	}

	@Override
	public void transactionFailed(BackupDataPipeTransaction txn, DataPipeResultAccumulator.DataPipeResult errorResult) {
		ended(txn);
	}

	private void ended(BackupDataPipeTransaction txn) {
		sessionState.removeTransaction(txn);
		activeTransactions.remove(txn.getTransactionId());
	}
}
