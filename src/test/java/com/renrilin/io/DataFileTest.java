/*
 * Exercises DataFile, which keeps a header of the size given to its constructor ahead of its data.
 * It covers typed reads and writes at absolute offsets, appends, reopen, clear, and closed-state
 * checks. The first test's layout: long at 16–23, int at 24–27, and "abc" appended at 28–30.
 */
package com.renrilin.io;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DataFileTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void writesValuesAfterTheHeaderAndReadsThemBackAfterReopen() throws Exception {
		String path = new File(tmp.getRoot(), "values.df").getPath();
		DataFile df = new DataFile(path, 16);
		df.open();
		assertEquals(16, df.getDataSize());
		// Offset 16 is the first byte past the 16-byte header.
		df.writeLong(16, 42L);
		df.writeInt(24, -7);
		// The append lands at the current end, offset 28, where getBytes reads it below.
		df.write(ByteBuffer.wrap("abc".getBytes(StandardCharsets.US_ASCII)));
		df.close();

		DataFile again = new DataFile(path, 16);
		again.open();
		try {
			// 16 + 8 + 4 + 3 = 31 bytes in all, of which 31 − 16 = 15 are contents past the
			// header.
			assertEquals(31, again.getDataSize());
			assertEquals(15, again.getContentsSize());
			assertEquals(42L, again.getLong(16));
			assertEquals(-7, again.getInt(24));
			assertArrayEquals("abc".getBytes(StandardCharsets.US_ASCII), again.getBytes(3, 28));

			// clear cuts the file back to the header alone, so both sizes are 16.
			again.clear();
			assertEquals(16, again.getDataSize());
			assertEquals(16, again.length());
		} finally {
			again.close();
		}
	}

	@Test
	public void closedOrVanishedFileFailsAsClosedAndReopensEmpty() throws Exception {
		File file = new File(tmp.getRoot(), "gone.df");
		DataFile df = new DataFile(file.getPath(), 8);
		df.open();
		df.writeLong(8, 1L);
		df.close();
		try {
			// Any read after close throws DataFileClosedException.
			df.getLong(8);
			fail("read on a closed file");
		} catch (DataFileClosedException expected) {
		}

		df.open();
		// Deleting the path while open makes checkOpen treat the file as closed.
		assertTrue(file.delete());
		try {
			df.checkOpen();
			fail("a deleted path counts as closed");
		} catch (DataFileClosedException expected) {
		}
		// Reopening recreates the file with only its 8-byte header.
		df.open();
		try {
			assertTrue(file.exists());
			assertEquals(8, df.getDataSize());
			assertFalse(df.getContentsSize() > 0);
		} finally {
			df.close();
		}
	}
}
