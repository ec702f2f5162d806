/*
 * Drives a transaction log through commit, reopen and rollback. Each committed transaction gets a
 * checksum built from its own fields and the previous transaction's checksum. The log's own
 * checksum equals the last transaction's. A rollback after a given checksum hands the later
 * transactions to a handler in batches and leaves the matched transaction as the last record.
 */
package com.renrilin.backup.manifest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.renrilin.backup.manifest.transaction.CorruptionDetected;
import com.renrilin.backup.manifest.transaction.FileRemoved;
import com.renrilin.backup.manifest.transaction.ITransaction;
import com.renrilin.backup.manifest.transaction.Transaction;
import com.renrilin.backup.manifest.transaction.VersionAdded;
import com.renrilin.backup.manifest.transaction.VersionReductionPoint;
import com.renrilin.io.path.FileId;

public class TransactionLogTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Transactions are chained by checksum, read back with their fields after reopen, and rolled back after a match. */
	@Test
	public void commitsReadsBackAndRollsBackAfterAMatch() throws Exception {
		String path = new File(tmp.getRoot(), "cptl").getPath();
		FileId a = FileId.getFileId("/data/a");
		TransactionLog log = new TransactionLog(path);
		log.open();
		VersionAdded first = new VersionAdded(1000, a);
		log.commitTransaction(first);
		log.commitTransaction(new FileRemoved(2000, a));
		log.commitTransaction(new VersionReductionPoint(3000, a, 10, 20, (byte) 1, 493000));
		log.commitTransaction(new CorruptionDetected(4000, 3, 4));
		// The first transaction in the chain is hashed with a null previous checksum.
		assertEquals(TransactionLog.generateTxChecksum(first, null), first.getTxChecksum());
		log.close();

		TransactionLog again = new TransactionLog(path);
		again.open();
		try {
			List<Transaction> txs = again.getTransactions();
			assertEquals(4, txs.size());
			assertEquals(again.getChecksum(), txs.get(3).getTxChecksum());
			// The second transaction's checksum is recomputed from its read-back fields and the
			// first one's checksum, so the chain still holds after a reopen.
			assertEquals(TransactionLog.generateTxChecksum(txs.get(1), txs.get(0).getTxChecksum()), txs.get(1).getTxChecksum());
			VersionReductionPoint point = (VersionReductionPoint) txs.get(2);
			assertEquals(a, point.getFileId());
			assertEquals(10, point.getStartingEntryNumber());
			assertEquals(20, point.getNumberOfEntries());
			assertEquals(1, point.getKeepBlockState());
			assertEquals(493000, point.getExecuteTimestampInHours());
			assertEquals(4, ((CorruptionDetected) txs.get(3)).getNumBadBlocks());

			final List<ITransaction> rolledBack = new ArrayList<ITransaction>();
			final List<Boolean> dones = new ArrayList<Boolean>();
			// Rolling back after the first transaction's checksum covers the three later ones.
			// With a batch size of 2, the handler gets a batch of 2 with done false, then a batch
			// of 1 with done true. The first rolled-back transaction is the FileRemoved that
			// followed the match.
			again.rollbackTransactionsAfterTxChecksum(txs.get(0).getTxChecksum(), new TransactionLog.IRollbackHandler() {
				@Override
				public void init(long numToRollback) {
					assertEquals(3, numToRollback);
				}

				@Override
				public void rollback(List<ITransaction> transactions, boolean done) {
					rolledBack.addAll(transactions);
					dones.add(done);
				}
			}, 2);
			assertEquals(3, rolledBack.size());
			assertTrue(rolledBack.get(0) instanceof FileRemoved);
			assertEquals("[false, true]", dones.toString());
			// Only the matched transaction remains, and it is now the last one.
			assertEquals(1, again.getNumRecords());
			assertEquals(txs.get(0).getTxChecksum(), again.getLastTransaction().getTxChecksum());
		} finally {
			again.close();
		}
	}

	/**
	 * A batch size of zero is refused with IllegalBatchSizeException even though a matching
	 * checksum exists.
	 */
	@Test(expected = TransactionLog.IllegalBatchSizeException.class)
	public void rollbackRefusesAnEmptyBatch() throws Exception {
		TransactionLog log = new TransactionLog(new File(tmp.getRoot(), "cptl").getPath());
		log.open();
		try {
			VersionAdded tx = new VersionAdded(1000, FileId.getFileId("/a"));
			log.commitTransaction(tx);
			log.rollbackTransactionsAfterTxChecksum(tx.getTxChecksum(), null, 0);
		} finally {
			log.close();
		}
	}
}
