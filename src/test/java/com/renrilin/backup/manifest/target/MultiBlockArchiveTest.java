/*
 * Stores blocks in a multi-block archive whose data is split over several cpbf silos, reopens it
 * and reads each block back. A second test compacts a single BlockArchive silo after a removal.
 * Block contents are generated from the block number, so any read can be checked against a fresh
 * copy.
 */
package com.renrilin.backup.manifest.target;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.ByteBuffer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.renrilin.backup.manifest.BackupBlock;
import com.renrilin.backup.manifest.CompactStats;
import com.renrilin.backup.save.BackupData;
import com.renrilin.crypto.MD5Value;
import com.renrilin.hash.MD5Digest;

public class MultiBlockArchiveTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Byte i of block n is (n * 31 + i) cast to a byte, so block 2 starts with 62, 63, 64.
	 */
	private static byte[] bytes(long blockNumber, int len) {
		byte[] data = new byte[len];
		for (int i = 0; i < len; i++) {
			data[i] = (byte) (blockNumber * 31 + i);
		}
		return data;
	}

	private static BackupData block(long blockNumber, int len) {
		byte[] data = bytes(blockNumber, len);
		MD5Value md5 = MD5Digest.generateChecksum(data);
		return new BackupData(blockNumber, len, 7, md5, (byte) 0, (byte) 0, md5, ByteBuffer.wrap(data));
	}

	/** Blocks go into silos of limited size, and come back byte for byte after the archive is reopened. */
	@Test
	public void storesBlocksAcrossSilosAndReadsThemBack() throws Exception {
		String path = tmp.getRoot().getPath();
		MultiBlockArchive archive = new MultiBlockArchive(path, 42);
		// Six 1000-byte blocks make 6000 bytes against a 2500-byte cap, so they cannot share one
		// data file and more than one cpbf entry must appear.
		archive.setMaxBlockDataFileSize(2500);
		archive.open();
		for (long n = 1; n <= 6; n++) {
			archive.addBlockRecord(block(n, 1000));
		}
		archive.close();
		assertTrue(new File(path).list((d, name) -> name.startsWith("cpbf")).length > 1);

		MultiBlockArchive again = new MultiBlockArchive(path, 42);
		again.open();
		try {
			assertEquals(6, again.getLastBlockNum());
			assertEquals(7, again.getNumRecords()); // the first silo starts at block 0, kept as a removed record
			for (long n = 1; n <= 6; n++) {
				BackupData data = again.getBackupData(n);
				byte[] read = new byte[data.getBackupLength()];
				data.getDataBuffer().get(read);
				assertArrayEquals(bytes(n, 1000), read);
			}
			// Six live blocks of 1000 bytes make 6000. Removing block 3 drops the total to 5000.
			assertEquals(6000, again.getTotalBackupLength());
			// Each source block record begins with its block number as a long, and skipping the
			// next 26 bytes makes each record 34 bytes long.
			ByteBuffer sourceBlocks = ByteBuffer.wrap(again.getSourceBlocks(1, 6));
			for (long n = 1; n <= 6; n++) {
				assertEquals(n, sourceBlocks.getLong());
				sourceBlocks.position(sourceBlocks.position() + 26);
			}
			again.removeBlock(3);
			assertTrue(again.getBackupData(3).isRemoved());
			assertEquals(5000, again.getTotalBackupLength());
		} finally {
			again.close();
		}
	}

	/** Compacting a silo moves the kept blocks over the removed ones and shortens the data file. */
	@Test
	public void compactReclaimsRemovedBlocks() throws Exception {
		// A lone silo named cpbf1, starting at block 1 and with no cache. Its folder is made
		// before open.
		BlockArchive silo = new BlockArchive(new File(tmp.getRoot(), "cpbf1").getPath(), 1, null);
		new File(tmp.getRoot(), "cpbf1").mkdirs();
		silo.open();
		try {
			for (long n = 1; n <= 3; n++) {
				silo.addBlockRecord(block(n, 500));
			}
			long before = silo.getBlockDataFileSize();
			silo.removeBlock(2);
			BlockArchive.CompactBlocksPercentScrapRule rule = new BlockArchive.CompactBlocksPercentScrapRule(0.1);
			rule.setChecksumBlocks(false);
			CompactStats stats = new CompactStats();
			// Three 500-byte blocks are stored and block 2 is removed. Compact moves block 3 down,
			// which makes it the one block counted as compacted, and the data file gets shorter.
			silo.compact(rule, null, stats, null);
			assertTrue(silo.getBlockDataFileSize() < before);
			assertEquals(1, stats.getNumBlocksCompacted());
			BackupBlock third = silo.getBackupBlock(3);
			assertEquals(500, third.getBackupLength());
			BackupData data = silo.getBackupData(3);
			byte[] read = new byte[500];
			data.getDataBuffer().get(read);
			assertArrayEquals(bytes(3, 500), read);
			assertTrue(silo.getBackupData(2).isRemoved());
		} finally {
			silo.close();
		}
	}
}
