/*
 * Repeats the silo tests against BlockSilo and MultiSiloBlockArchive, where each silo is its own
 * subfolder. It also checks that SourceBlockSiloManager keeps source block records across a
 * reopen. The same generated block contents let every read be compared with a fresh copy.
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

import com.renrilin.backup.manifest.BlockRecord;
import com.renrilin.backup.manifest.BlockValidator;
import com.renrilin.backup.manifest.CompactStats;
import com.renrilin.backup.manifest.source.SourceBlockManifest;
import com.renrilin.backup.manifest.source.SourceBlockSiloManager;
import com.renrilin.backup.save.BackupData;
import com.renrilin.crypto.MD5Value;
import com.renrilin.hash.MD5Digest;
import com.renrilin.io.ProgressControl;
import com.renrilin.keys.ArchiveGuid;

/** The Kotlin block silos (BlockSilo, MultiSiloBlockArchive, BlockSiloManager, SourceBlockSiloManager). */
public class MultiSiloBlockArchiveTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Byte i of block n is (n * 31 + i) cast to a byte.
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

	/**
	 * Reads exactly getBackupLength bytes from the block's buffer, which advances the buffer's
	 * position.
	 */
	private static byte[] read(BackupData data) {
		byte[] read = new byte[data.getBackupLength()];
		data.getDataBuffer().get(read);
		return read;
	}

	/** Blocks go into silos of limited size and come back byte for byte after the archive is reopened. */
	@Test
	public void storesBlocksAcrossSilosAndReadsThemBack() throws Exception {
		String path = tmp.getRoot().getPath();
		MultiSiloBlockArchive archive = new MultiSiloBlockArchive(path, 42);
		// A 2500-byte cap against six 1000-byte blocks forces several silos, and they show up as
		// subfolders of the archive path.
		archive.setMaxBlockDataFileSize(2500);
		archive.open();
		for (long n = 1; n <= 6; n++) {
			archive.addBlockRecord(block(n, 1000));
		}
		archive.close();
		assertTrue(new File(path).list((d, name) -> new File(d, name).isDirectory()).length > 1);

		MultiSiloBlockArchive again = new MultiSiloBlockArchive(path, 42);
		again.open();
		try {
			assertEquals(6, again.getLastBlockNum());
			for (long n = 1; n <= 6; n++) {
				assertArrayEquals(bytes(n, 1000), read(again.getBackupData(n)));
			}
			again.removeBlock(3);
			// Removing a block after the reopen marks it removed, and reading it back still
			// returns a record.
			assertTrue(again.getBackupData(3).isRemoved());
		} finally {
			again.close();
		}
	}

	/** Compacting a silo moves the kept blocks over the removed one and shortens the data file. */
	@Test
	public void compactReclaimsRemovedBlocks() throws Exception {
		File dir = new File(tmp.getRoot(), "silo");
		dir.mkdirs();
		BlockSilo silo = new BlockSilo(dir.getPath(), 1, null);
		silo.open();
		try {
			for (long n = 1; n <= 3; n++) {
				silo.addBlockRecord(block(n, 500));
			}
			long before = silo.getBlockDataFileSize();
			silo.removeBlock(2);
			BlockSilo.CompactBlocksPercentScrapRule rule = new BlockSilo.CompactBlocksPercentScrapRule(0.1);
			CompactStats stats = new CompactStats();
			// A progress control whose check and increment do nothing.
			ProgressControl control = new ProgressControl() {
				public void check() {
				}

				public void increment() {
				}
			};
			// Compacts with a validator for archive guid 42. Afterwards, block 1 before the gap
			// and block 3 after it both still read back byte for byte.
			silo.compact(rule, new BlockValidator(ArchiveGuid.of(42)), stats, control);
			assertTrue(silo.getBlockDataFileSize() < before);
			assertArrayEquals(bytes(3, 500), read(silo.getBackupData(3)));
			assertArrayEquals(bytes(1, 500), read(silo.getBackupData(1)));
			assertTrue(silo.getBackupData(2).isRemoved());
		} finally {
			silo.close();
		}
	}

	/** The source side's silo manager keeps its block records (SourceBlockManifest per silo) over a reopen. */
	@Test
	public void sourceSiloManagerKeepsBlockRecords() throws Exception {
		// Each silo folder gets its own SourceBlockManifest in a cpbmf file, and a folder counts
		// as valid only when that file exists.
		SourceBlockSiloManager.IManifestSource source = new SourceBlockSiloManager.IManifestSource() {
			public void resetCache() {
			}

			public SourceBlockManifest newManifest(String path, long blockNumber) {
				return new SourceBlockManifest(path + "/cpbmf", blockNumber, null);
			}

			public boolean isFolderValid(File folder) {
				return new File(folder, "cpbmf").exists();
			}
		};
		String path = tmp.getRoot().getPath();
		// The manager gets its silo manifests only through the source object above.
		SourceBlockSiloManager manager = new SourceBlockSiloManager(path, -1, source);
		manager.open();
		for (long n = 1; n <= 3; n++) {
			manager.addBlockRecord(block(n, 100));
		}
		manager.close();
		// A fresh manager on the same path has to rebuild its view from the silo folders on disk.
		SourceBlockSiloManager again = new SourceBlockSiloManager(path, -1, source);
		again.open();
		try {
			assertEquals(3, again.getLastBlockNum());
			BlockRecord second = again.getBlockRecord(2);
			assertEquals(2, second.getBlockNumber());
			// removeBlock returns true for an existing block, and the record then reads as
			// removed.
			assertTrue(again.removeBlock(2));
			assertTrue(again.getBlockRecord(2).isRemoved());
		} finally {
			again.close();
		}
	}
}
