/*
 * Exercises MetadataLevelDB in a temp folder: direct puts and deletes, a LoggingWriteBatch applied
 * with write, iteration order, the write check, close and reopen, and clear. key builds byte keys
 * from ints, and keys walks an IDBIterator from the first key into a list, closing it through
 * try-with-resources.
 */
package com.renrilin.archive;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The archive's metadata store (MetadataLevelDB over the LevelDB binding): entries, batches, key order of the
 * virtual tables, the write check, clear and reopen.
 */
public class MetadataLevelDBTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static byte[] key(int... bytes) {
		byte[] k = new byte[bytes.length];
		for (int i = 0; i < bytes.length; i++) {
			// The cast keeps the low 8 bits: 0x80 is stored as the byte -128, which a signed
			// compare would put before 0x7F, so the order check below depends on it.
			k[i] = (byte) bytes[i];
		}
		return k;
	}

	private static List<byte[]> keys(MetadataLevelDB db) throws Exception {
		List<byte[]> keys = new ArrayList<>();
		try (IDBIterator it = db.iterator()) {
			for (it.seekToFirst(); it.valid(); it.next()) {
				keys.add(it.key());
			}
		}
		return keys;
	}

	@Test
	public void storesBatchesOrdersBytewiseAndReopens() throws Exception {
		File path = new File(tmp.getRoot(), "metadata");
		MetadataLevelDB db = new MetadataLevelDB(path, false);
		db.open();
		// After open the store reports itself both open and locked.
		assertTrue(db.isOpen() && db.isLocked());

		db.put(key(10, 0x80), key(1));
		LoggingWriteBatch batch = db.createWriteBatch();
		batch.put(key(10, 0x7F), key(2));
		batch.put(key(12, 1), key(3));
		// This delete removes the direct put made before the batch, so the value read after the
		// reopen must be the later key(4).
		batch.delete(key(10, 0x80));
		assertNull("a batch writes nothing before write()", db.get(key(10, 0x7F)));
		db.write(batch);
		batch.close();
		db.put(key(10, 0x80), key(4));

		// bytewise, unsigned: 0x7F before 0x80, table 10 before table 12
		List<byte[]> keys = keys(db);
		assertEquals(3, keys.size());
		assertArrayEquals(key(10, 0x7F), keys.get(0));
		assertArrayEquals(key(10, 0x80), keys.get(1));
		assertArrayEquals(key(12, 1), keys.get(2));

		// The check writes under table byte 99, yet the key count stays at 3.
		db.performWriteVerification((byte) 99, "check");
		assertEquals("the write check leaves no entry", 3, keys(db).size());

		db.close();
		assertFalse(db.isOpen());
		db.open();
		// The value put before close is read back after the reopen.
		assertArrayEquals(key(4), db.get(key(10, 0x80)));
		db.delete(key(10, 0x80));
		assertNull(db.get(key(10, 0x80)));

		db.clear();
		assertTrue("clear leaves the store open", db.isOpen());
		assertEquals(0, keys(db).size());
		db.close();
	}
}
