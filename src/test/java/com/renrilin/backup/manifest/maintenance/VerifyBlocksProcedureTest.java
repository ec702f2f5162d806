/*
 * Fills a multi-block archive with three blocks and removes one. It then runs block verification
 * over a good block, a removed one and one past the end. The checks cover the good and bad sets,
 * the full-sync flag and the transaction log the procedure writes.
 */
package com.renrilin.backup.manifest.maintenance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.ByteBuffer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.renrilin.backup.manifest.TransactionLog;
import com.renrilin.backup.manifest.target.MultiBlockArchive;
import com.renrilin.backup.manifest.transaction.BlockRemoved;
import com.renrilin.backup.save.BackupData;
import com.renrilin.crypto.MD5Value;
import com.renrilin.hash.MD5Digest;

public class VerifyBlocksProcedureTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * On the destination, a file's blocks are checked against the block archive: good ones are kept with their MD5,
	 * a removed one is bad and logged as removed, a missing one asks for a full sync.
	 */
	@Test
	public void sortsBlocksIntoGoodAndBadAndRecordsRemovals() throws Exception {
		File archiveDir = tmp.newFolder("archive");
		MultiBlockArchive archive = new MultiBlockArchive(archiveDir.getPath(), 42);
		TransactionLog txLog = new TransactionLog(new File(archiveDir, "cptl").getPath());
		archive.open();
		txLog.open();
		try {
			for (long n = 1; n <= 3; n++) {
				// Each block's bytes start with its number, so block 1 holds {1, 2, 3}, which the
				// MD5 check below recomputes.
				byte[] data = new byte[] { (byte) n, 2, 3 };
				MD5Value md5 = MD5Digest.generateChecksum(data);
				archive.addBlockRecord(new BackupData(n, 3, 1, md5, (byte) 0, (byte) 0, md5, ByteBuffer.wrap(data)));
			}
			archive.removeBlock(2);

			VerifyBlocksProcedure procedure = new VerifyBlocksProcedure(false, archive, txLog, () -> { }, 0, "test");
			VerifyBlocksResult result = new VerifyBlocksResult();
			// The procedure expects three blocks, and the result object collects the full-sync
			// flag that execute sets.
			procedure.resetMyBlocks(true, 3, result);
			assertTrue(procedure.execute(1));
			assertTrue(procedure.execute(2));
			// A removed block alone does not ask for a full sync, and execute returns true either
			// way.
			assertFalse(result.isForceFullSync());
			// Block 99 was never added, so it is bad and sets the full-sync flag.
			assertTrue(procedure.execute(99));

			assertTrue(procedure.getMyGoodBlocks().containsKey(1));
			assertEquals(MD5Digest.generateChecksum(new byte[] { 1, 2, 3 }), new MD5Value(procedure.getMyGoodBlocks().get(1)));
			assertTrue(procedure.getMyBadBlocks().contains(2));
			assertTrue(procedure.getMyBadBlocks().contains(99));
			assertTrue(result.isForceFullSync());
			// The log holds two entries, and the first is the BlockRemoved for block 2.
			assertEquals(2, txLog.getTransactions().size());
			assertEquals(2, ((BlockRemoved) txLog.getTransactions().get(0)).getBlockNumber());
		} finally {
			txLog.close();
			archive.close();
		}
	}
}
