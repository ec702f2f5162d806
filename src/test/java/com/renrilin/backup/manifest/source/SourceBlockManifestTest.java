/*
 * Writes source block records to a source block manifest, with a jump in block numbers, and reads
 * them back after a reopen. A second test checks that verify removes a record whose source length
 * is zero.
 */
package com.renrilin.backup.manifest.source;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.renrilin.backup.manifest.SourceBlock;
import com.renrilin.crypto.MD5Value;
import com.renrilin.io.IOStrategyFactory;

public class SourceBlockManifestTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * The 16-byte MD5 carries the block number in its first byte, so every block gets a distinct
	 * strong checksum.
	 */
	private static SourceBlock block(long num, int len, int weak) {
		byte[] md5 = new byte[16];
		md5[0] = (byte) num;
		return new SourceBlock(num, len, weak, new MD5Value(md5), (byte) 0, (byte) 0);
	}

	/** Blocks are stored in order, a gap is filled with removed records, and all of it reads back after reopen. */
	@Test
	public void storesBlocksFillsGapsAndReadsThemBackAfterReopen() throws Exception {
		String path = new File(tmp.getRoot(), "cpbmf").getPath();
		// The first instance writes through a cache from IOStrategyFactory. The reopen passes null
		// for the cache and still reads the same records.
		SourceBlockManifest bmf = new SourceBlockManifest(path, 1, new IOStrategyFactory().createCache(path, 64));
		bmf.open();
		bmf.addBlockRecord(block(1, 100, 11));
		bmf.addBlockRecord(block(2, 200, 22));
		// Adding block 5 after block 2 leaves 3 and 4 as removed records. The last block is
		// therefore 5 while only 3 records are live, and the next new block number is 6.
		bmf.addExistingBlockRecord(block(5, 500, 55));
		bmf.close();

		SourceBlockManifest again = new SourceBlockManifest(path, 1, null);
		again.open();
		try {
			assertEquals(5, again.getLastBlockNum());
			assertEquals(3, again.getNumberOfNonRemovedRecords());
			SourceBlock two = again.getSourceBlock(2);
			assertEquals(200, two.getSourceLength());
			assertEquals(22, two.getSourceWeakChecksum());
			assertEquals(block(2, 200, 22).getSourceStrongChecksum(), two.getSourceStrongChecksum());
			assertTrue(again.getSourceBlock(3).isRemoved());
			assertEquals(6, again.getNewBlockNum());
		} finally {
			again.close();
		}
	}

	/** Verifying removes the records that fail the block checks (here a block with no source length). */
	@Test
	public void verifyRemovesBadBlocks() throws Exception {
		SourceBlockManifest bmf = new SourceBlockManifest(new File(tmp.getRoot(), "cpbmf").getPath(), 1, null);
		bmf.open();
		try {
			bmf.addBlockRecord(block(1, 100, 11));
			bmf.addBlockRecord(block(2, 0, 22));
			bmf.addBlockRecord(block(3, 300, 33));
			// verify returns 1, the number of records it removed: only block 2, whose source
			// length is 0.
			assertEquals(1, bmf.verify(true, null));
			assertTrue(bmf.getSourceBlock(2).isRemoved());
			assertFalse(bmf.getSourceBlock(3).isRemoved());
		} finally {
			bmf.close();
		}
	}
}
