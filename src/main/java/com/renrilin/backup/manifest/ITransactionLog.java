/*
 * Takes finished transactions one by one through commitTransaction, which reports a failure to
 * record one as IOException.
 */
package com.renrilin.backup.manifest;

import com.renrilin.backup.manifest.transaction.ITransaction;

import java.io.IOException;

/**
 * Where a manifest's changes are recorded, each checksummed on the one before (TransactionLog).
 */
public interface ITransactionLog {

	void commitTransaction(ITransaction txn) throws IOException;
}
