/*
 * Cuts byte arrays into blocks through DeltaBlockOutputStream with a block size of 4096, and
 * counts how many blocks the handler sees as new or as existing. The block numbers of a previous
 * version are passed in as ExistingBlocks, so a later cut of the changed file can match and reuse
 * them. New blocks are recorded in a MultiSourceBlockManifest in a temporary folder; its
 * BlockLookupCache is set before open. The Blocks class serves both as the stream handler and as
 * the context passed to it, and one fresh Blocks per cut keeps its counters separate.
 */
package com.renrilin.backup.save.delta;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.io.IOException;
import java.util.Arrays;
import java.util.Random;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.renrilin.archive.key.ArchiveKeyAbstractFactory;
import com.renrilin.archive.key.ArchiveKeyVersion;
import com.renrilin.backup.BackupCiphers;
import com.renrilin.backup.BackupId;
import com.renrilin.backup.manifest.SourceBlock;
import com.renrilin.backup.manifest.source.BlockLookupCache;
import com.renrilin.backup.manifest.source.MultiSourceBlockManifest;
import com.renrilin.backup.save.Duration;
import com.renrilin.hash.MD5Digest;

public class DeltaBlockOutputStreamTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * The ciphers are built from a 16-byte key array; the tests check block reuse, not the stored
	 * bytes.
	 */
	private final BackupCiphers ciphers = new BackupCiphers(ArchiveKeyAbstractFactory.getFactory(ArchiveKeyVersion.V1)
			.createArchiveKeyFactory().createWithoutMetadata(new byte[16]));

	/** Stores each new block in the source's block manifest under a new number, as the backup handler does. */
	private static final class Blocks implements IDeltaBlockStreamHandler, IDeltaBlocksContext {
		private final MultiSourceBlockManifest manifest;
		private final Duration duration = new Duration();
		/**
		 * These count handleNewBlock and handleExistingBlock calls for one cut and are read after
		 * finish.
		 */
		int numNew;
		int numExisting;

		Blocks(MultiSourceBlockManifest manifest) {
			this.manifest = manifest;
		}

		@Override
		public long handleNewBlock(IDeltaBlocksContext context, byte[] buffer, int offset, SourceBlock block)
				throws IOException {
			// The number comes from the manifest and is set on the block before the record is
			// added, so the record and the returned number agree.
			long blockNumber = manifest.getNewBlockNum();
			block.setBlockNumber(blockNumber);
			manifest.addBlockRecord(block);
			numNew++;
			return blockNumber;
		}

		@Override
		public void handleExistingBlock(IDeltaBlocksContext context, long blockNumber, long numSourceBytes) {
			numExisting++;
		}

		@Override
		public Object getData() {
			return null;
		}

		@Override
		public Duration getDeltaDuration() {
			return duration;
		}

		@Override
		public void check() {
		}
	}

	/**
	 * Builds a new stream per version over the manifest's lookup cache; finish yields the block
	 * numbers and the whole-file checksum, and the stream is closed afterwards.
	 */
	private DeltaBlockResult cut(MultiSourceBlockManifest manifest, Blocks blocks, long[] previous, byte[] file)
			throws Exception {
		BlockLookupCache cache = manifest.getInitializedBlockLookupCache();
		DeltaBlockOutputStream out = new DeltaBlockOutputStream(cache, new BlockSizes(4096), blocks, blocks,
				new ExistingBlocks(cache, previous), true, null, ciphers, new BackupId(1, 2));
		// 1000 does not divide 4096, so the first block ends inside the fifth write (bytes
		// 4000–4999) and blocks always span several writes.
		for (int off = 0; off < file.length; off += 1000) {
			out.write(file, off, Math.min(1000, file.length - off));
		}
		DeltaBlockResult result = out.finish(null);
		out.close();
		return result;
	}

	/** A file is cut into blocks; after one block's bytes change, only that block is new, the rest are reused. */
	@Test
	public void changedFileSendsOnlyItsChangedBlocks() throws Exception {
		MultiSourceBlockManifest manifest = new MultiSourceBlockManifest(tmp.newFolder("bmf").getPath());
		manifest.setBlockLookupCache(new BlockLookupCache(manifest));
		manifest.open();
		try {
			// 5 × 4096 = 20480 bytes make exactly five full blocks; the fixed seed gives the same
			// bytes on every run.
			byte[] file = new byte[5 * 4096];
			new Random(42).nextBytes(file);
			Blocks first = new Blocks(manifest);
			DeltaBlockResult v1 = cut(manifest, first, new long[0], file);
			assertEquals(5, first.numNew);
			assertEquals(5, v1.getBlockNumbers().size());
			// The result's checksum must equal the MD5 of the whole file as written.
			assertArrayEquals(MD5Digest.generateChecksum(file).array(), v1.getSourceFileChecksum().array());

			// Offset 2 × 4096 + 100 = 8292 lies in the third block (index 2, bytes 8192–12287), so
			// only that block should change.
			file[2 * 4096 + 100] ^= 0x7f;
			Blocks second = new Blocks(manifest);
			// Passing v1's numbers as existing lets the four untouched blocks be matched and
			// reported through handleExistingBlock.
			DeltaBlockResult v2 = cut(manifest, second, v1.getBlockNumbers().toArray(), file);
			assertEquals(1, second.numNew);
			assertEquals(4, second.numExisting);
			long[] before = v1.getBlockNumbers().toArray();
			long[] after = v2.getBlockNumbers().toArray();
			assertEquals(5, after.length);
			// Block numbers are compared by position: only index 2 gets a new number.
			for (int i = 0; i < 5; i++) {
				if (i == 2) {
					assertNotEquals(before[i], after[i]);
				} else {
					assertEquals(before[i], after[i]);
				}
			}
		} finally {
			manifest.close();
		}
	}

	/**
	 * A file that grew past the end of its previous version: the blocks after it are found again once the whole
	 * file shifts by one byte.
	 */
	@Test
	public void blocksAfterThePreviousVersionEndAreFoundWhenShifted() throws Exception {
		MultiSourceBlockManifest manifest = new MultiSourceBlockManifest(tmp.newFolder("bmf").getPath());
		manifest.setBlockLookupCache(new BlockLookupCache(manifest));
		manifest.open();
		try {
			byte[] file = new byte[5 * 4096];
			new Random(7).nextBytes(file);
			// v1 covers only the first two blocks (8192 bytes); v2 is the whole five-block file,
			// so its last three blocks are new in v2.
			DeltaBlockResult v1 = cut(manifest, new Blocks(manifest), new long[0], Arrays.copyOf(file, 2 * 4096));
			DeltaBlockResult v2 = cut(manifest, new Blocks(manifest), v1.getBlockNumbers().toArray(), file);
			assertEquals(5, v2.getBlockNumbers().size());

			// The new array starts zeroed, so copying at offset 1 puts one zero byte in front and
			// shifts every block by one, 20481 bytes in all.
			byte[] shifted = new byte[file.length + 1];
			System.arraycopy(file, 0, shifted, 1, file.length);
			Blocks third = new Blocks(manifest);
			cut(manifest, third, v2.getBlockNumbers().toArray(), shifted);
			// The leading byte gives one new block, and all five earlier blocks are found again at
			// offset 1, including the three past v1's end.
			assertEquals(1, third.numNew);
			assertEquals(5, third.numExisting);
		} finally {
			manifest.close();
		}
	}
}
