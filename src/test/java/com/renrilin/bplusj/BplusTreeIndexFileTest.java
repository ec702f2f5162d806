/*
 * Exercises the B+ tree index file that maps 16-byte keys to long positions. The tests cover
 * writes, commits, updates and removals, survival across close and reopen, rollback with abort,
 * recovery from a damaged file, and failure to open in a missing folder. Each test opens the index
 * through a helper on a file in a temporary folder and uses seeded random keys, so runs repeat.
 */
package com.renrilin.bplusj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.renrilin.utils.ByteArray;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Random;
import java.util.TreeMap;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The file manifest's index: keys to positions in a B+ tree file.
 */
public class BplusTreeIndexFileTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private BplusTreeIndexFile open(String name) throws Exception {
		// The second argument is 16, the same as the byte length key() gives every key.
		BplusTreeIndexFile index = new BplusTreeIndexFile(new File(tmp.getRoot(), name).getPath(), 16);
		index.open();
		return index;
	}

	private static ByteArray key(Random random) {
		byte[] b = new byte[16];
		random.nextBytes(b);
		return new ByteArray(b);
	}

	@Test
	public void storesFindsUpdatesAndDeletesKeysAndReopensThem() throws Exception {
		Random random = new Random(42);
		// The expected map orders keys with the tree's own compareKeys, so its key set can be
		// compared in order with getKeys.
		TreeMap<ByteArray, Long> expected = new TreeMap<ByteArray, Long>((a, b) -> NET.sourceforge.BplusJ.BplusJ.BplusTreeLong.compareKeys(a.array(), b.array()));
		ArrayList<ByteArray> removed = new ArrayList<ByteArray>();
		BplusTreeIndexFile index = open("x");
		for (long i = 0; i < 3000; i++) {
			ByteArray k = key(random);
			// Passing false leaves the write uncommitted, as the abort test shows; the 3000
			// inserts are committed together below.
			index.set(k, i, false);
			expected.put(k, i);
		}
		index.commit();
		int n = 0;
		// Iterates a copy because the loop removes from expected. Every third key gets a negative
		// position, the next is removed and the next kept: n = 0, 3, 6 get 0, -3, -6 and n = 1, 4,
		// 7 are removed.
		for (ByteArray k : new ArrayList<ByteArray>(expected.keySet())) {
			if (n % 3 == 0) {
				index.set(k, -n);
				expected.put(k, (long) -n);
			} else if (n % 3 == 1) {
				index.removeKey(k, false);
				expected.remove(k);
				removed.add(k);
			}
			n++;
		}
		// The updates and removals are not committed before close; the reopen below relies on
		// close committing them.
		index.close();

		index = open("x");
		assertEquals(new ArrayList<ByteArray>(expected.keySet()), index.getKeys());
		for (ByteArray k : expected.keySet()) {
			assertEquals(expected.get(k).longValue(), index.getPosition(k));
		}
		for (ByteArray k : removed) {
			assertFalse(index.containsKey(k));
			// A missing key gives -1 from getPosition instead of an exception.
			assertEquals(-1, index.getPosition(k));
		}
		// the key after a removed one is the next one still held
		assertEquals(expected.higherKey(removed.get(0)), index.nextKey(removed.get(0)));
		for (ByteArray k : expected.keySet()) {
			index.removeKey(k, false);
		}
		index.close();
		// After every key is removed and the file reopened, firstKey gives null.
		assertNull(open("x").firstKey());
	}

	@Test
	public void abortDropsWhatWasNotCommittedAndCloseCommits() throws Exception {
		Random random = new Random(7);
		ByteArray a = key(random), b = key(random), c = key(random);
		BplusTreeIndexFile index = open("p");
		index.set(a, 1);
		index.set(a, 2, false);
		index.set(b, 3, false);
		// abort goes back to the last commit: a keeps 1 from the committing two-argument set, and
		// b was never committed.
		index.abort();
		assertEquals(1, index.getPosition(a));
		assertFalse(index.containsKey(b));
		index.set(c, 4, false);
		index.close();
		index = open("p");
		assertEquals(4, index.getPosition(c));
		// Two keys remain, a and c, since b was dropped by abort.
		assertEquals(2, index.getNumberOfKeys());
	}

	@Test
	public void aDamagedFileIsClearedAndReported() throws Exception {
		Random random = new Random(3);
		ByteArray a = key(random);
		BplusTreeIndexFile index = open("s");
		index.set(a, 1);
		index.close();
		// Overwrites bytes of the saved file so that the tree is unreadable on the next open.
		try (RandomAccessFile raf = new RandomAccessFile(index.getPath(), "rw")) {
			raf.seek(64); // the first block, past the header
			raf.write(new byte[] { 9, 9, 9, 9, 9 });
		}
		index = open("s");
		try {
			index.getPosition(a);
			// A damaged tree throws BplusTreeCleared on read, after which the index is empty and
			// takes new keys, as the lines below check.
			fail("a damaged tree must be reported");
		} catch (BplusTreeCleared expected) {
		}
		assertNull(index.firstKey());
		index.set(a, 5);
		assertTrue(index.containsKey(a));
	}

	@Test
	public void openingInAMissingFolderIsReported() throws Exception {
		// The folder "missing" is never created, so open must throw IOException.
		BplusTreeIndexFile index = new BplusTreeIndexFile(new File(tmp.getRoot(), "missing/m").getPath(), 16);
		try {
			index.open();
			fail("an index that cannot be opened must be reported");
		} catch (IOException expected) {
		}
	}
}
