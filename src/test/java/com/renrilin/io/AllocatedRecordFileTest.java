/*
 * Exercises AllocatedRecordFile: a private self-test that rebuilds the record count, records
 * written at the end and read back after a reopen, and two files sharing one block cache. Records
 * are filled through the public writeRecordBuffer, then written either at the end or at a given
 * record number. Each test closes its files in finally.
 */
package com.renrilin.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class AllocatedRecordFileTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** The same steps as the class's main, on a file of the test's own. */
	@Test
	public void recordCountIsRebuiltFromWrongHeaderHints() throws Throwable {
		AllocatedRecordFile arf = new AllocatedRecordFile(new File(tmp.getRoot(), "test.arf").getPath(), 10, 60, 256);
		arf.open();
		arf.clear();
		// The self-test method is private, so it is reached through reflection.
		Method selfTest = AllocatedRecordFile.class.getDeclaredMethod("testInitNumRecords");
		selfTest.setAccessible(true);
		try {
			selfTest.invoke(arf);
		} catch (InvocationTargetException e) {
			// Unwrapping InvocationTargetException makes the self-test's own assertion error or
			// exception fail this test. That is why the method declares Throwable.
			throw e.getCause();
		} finally {
			arf.close();
		}
		// Read after the file is closed, in the finally step.
		assertEquals(5, arf.getNumRecords());
	}

	@Test
	public void writesRecordsGrowsBySlotsAndReadsThemBackAfterReopen() throws Exception {
		String path = new File(tmp.getRoot(), "records.arf").getPath();
		AllocatedRecordFile arf = new AllocatedRecordFile(path, 10, 60, 256);
		arf.open();
		// A new file with these constructor arguments starts with 6 slots.
		assertEquals(6, arf.getNumSlots());
		for (int i = 0; i < 7; i++) {
			// clear, put and flip leave exactly the 10 bytes just put (a long and a short)
			// readable for the write.
			arf.writeRecordBuffer.clear();
			arf.writeRecordBuffer.putLong(1000 + i);
			arf.writeRecordBuffer.putShort((short) i);
			arf.writeRecordBuffer.flip();
			arf.writeRecordAtEnd();
		}
		assertEquals(7, arf.getNumRecords());
		// Writing a seventh record into 6 slots grew the file to 12 slots.
		assertEquals(12, arf.getNumSlots());
		arf.close();

		// A new instance on the same path reads both counts back from the file.
		AllocatedRecordFile again = new AllocatedRecordFile(path, 10, 60, 256);
		again.open();
		try {
			assertEquals(7, again.getNumRecords());
			assertEquals(12, again.getNumSlots());
			for (int i = 0; i < 7; i++) {
				ByteBuffer record = again.getRecord(i);
				assertEquals(1000 + i, record.getLong());
				assertEquals(i, record.getShort());
			}
			// Records 0 to 6 exist. Record 7 is one past the end.
			assertTrue(again.containsRecordNumber(6));
			assertFalse(again.containsRecordNumber(7));
		} finally {
			again.close();
		}
	}

	/** Two files share one block cache; a read after an overwrite sees the new bytes, not the cached ones. */
	@Test
	public void sharedCacheKeepsFilesApartAndDropsOverwrittenBlocks() throws Exception {
		IOStrategyFactory factory = new IOStrategyFactory();
		IBlockCache cache = factory.createCache(tmp.getRoot().getPath(), 16);
		// Both files use the same cache and differ only in path and in the last argument.
		AllocatedRecordFile a = new AllocatedRecordFile(16, 16 * 1000, 256,
				factory.createStrategyWithSharedCache(cache, new File(tmp.getRoot(), "a").getPath(), 0));
		AllocatedRecordFile b = new AllocatedRecordFile(16, 16 * 1000, 256,
				factory.createStrategyWithSharedCache(cache, new File(tmp.getRoot(), "b").getPath(), 1000));
		a.open();
		b.open();
		try {
			// b holds the negated values, so a read that returned the other file's block would
			// fail.
			for (int i = 0; i < 300; i++) {
				writeLong(a, i, i);
				writeLong(b, i, -i);
			}
			assertEquals(299, a.getRecord(299).getLong());
			assertEquals(-299, b.getRecord(299).getLong());
			// Overwrites a record that was just read, and so may be cached. The next read must see
			// 7.
			writeLong(a, 299, 7);
			assertEquals(7, a.getRecord(299).getLong());
			assertEquals(-299, b.getRecord(299).getLong());
		} finally {
			a.close();
			b.close();
		}
	}

	/**
	 * Writes a 16-byte record, the value and then a zero long, at the given record number.
	 */
	private static void writeLong(AllocatedRecordFile arf, long recordNum, long value) throws Exception {
		arf.writeRecordBuffer.clear();
		arf.writeRecordBuffer.putLong(value);
		arf.writeRecordBuffer.putLong(0);
		arf.writeRecordBuffer.flip();
		arf.writeRecordForRecordNumber(recordNum);
	}
}
