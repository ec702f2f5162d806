/*
 * Runs FileCopier on real trees in a temporary folder: a verified copy, a move, and the conflict
 * and missing-source cases. makeTree builds "photos" with three files in nested folders, one of
 * them 300 KiB of random bytes from a fixed seed so every run writes the same contents.
 * assertSameTree compares two trees by entry count, file bytes and file modification times.
 * Results are read from the job, because copy returned true in every case shown, including failed
 * tasks.
 */
package com.renrilin.io;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Random;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.renrilin.io.CopyJob.Option;

public class FileCopierTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File makeTree() throws Exception {
		File src = tmp.newFolder("photos");
		write(new File(src, "a.txt"), "first file");
		File deep = new File(src, "2019/summer");
		// Asserted because the writes below need both folders to exist.
		assertTrue(deep.mkdirs());
		byte[] big = new byte[300 * 1024];
		new Random(42).nextBytes(big);
		Files.write(new File(deep, "beach.jpg").toPath(), big);
		write(new File(src, "2019/notes.txt"), "second file");
		return src;
	}

	private static void write(File file, String text) throws Exception {
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Only names under the expected tree are walked. An extra entry in the copy shows up as a
	 * count mismatch, and folders' modification times are not compared.
	 */
	private static void assertSameTree(File expected, File actual) throws Exception {
		assertTrue(actual + " missing", actual.exists());
		if (expected.isDirectory()) {
			String[] names = expected.list();
			assertEquals(names.length, actual.list().length);
			for (String name : names) {
				assertSameTree(new File(expected, name), new File(actual, name));
			}
		} else {
			assertArrayEquals(Files.readAllBytes(expected.toPath()), Files.readAllBytes(actual.toPath()));
			assertEquals(expected.lastModified(), actual.lastModified());
		}
	}

	@Test
	public void copiesAndVerifiesATreeIntoTheDestination() throws Exception {
		File src = makeTree();
		File dst = tmp.newFolder("backup");
		CopyJob job = new CopyJob(src.getPath(), dst.getPath(), Option.VERIFY);

		assertTrue(new FileCopier().copy(job));

		assertFalse(job.toString(), job.isError());
		// Copying a folder into an existing destination puts it under its own name there.
		assertSameTree(src, new File(dst, "photos"));
		// Only files are counted, not folders: 3.
		assertEquals(3, job.getTotalNumFiles());
		assertEquals(3, job.getCompletedNumFiles());
		assertEquals(job.getTotalNumBytes(), job.getCompletedNumBytes());
		assertEquals("only the copy is left in the destination", 1, dst.list().length);
	}

	@Test
	public void movesATreeAndLeavesNoSource() throws Exception {
		File src = makeTree();
		File copy = tmp.newFolder("expected");
		// Keeps a copy of a.txt to compare against, since the move deletes the source.
		FileUtility.copyFile(new File(src, "a.txt"), copy);
		// The destination does not exist yet, and the moved tree becomes that folder itself, as
		// dst/a.txt shows. Contrast the copy above, which went under dst/photos.
		File dst = new File(tmp.newFolder("other"), "moved");

		CopyJob job = new CopyJob(src.getPath(), dst.getPath(), Option.MOVE);
		assertTrue(new FileCopier().copy(job));

		assertFalse(job.toString(), job.isError());
		assertFalse(src.exists());
		assertArrayEquals(Files.readAllBytes(new File(copy, "a.txt").toPath()), Files.readAllBytes(new File(dst, "a.txt").toPath()));
		assertTrue(new File(dst, "2019/summer/beach.jpg").isFile());
	}

	@Test
	public void existingFileIsAConflictUnlessTheTaskSaysHowToResolveIt() throws Exception {
		File src = tmp.newFile("report.txt");
		write(src, "new report");
		File dstDir = tmp.newFolder("dst");
		File existing = new File(dstDir, "report.txt");
		write(existing, "old report");

		CopyJob refused = new CopyJob(src.getPath(), dstDir.getPath());
		// copy returns true even though the task failed. The error is on the job.
		assertTrue(new FileCopier().copy(refused));
		assertEquals(CopyJob.Error.FILE_ALREADY_EXISTS, refused.getFirstError());
		assertEquals("old report", new String(Files.readAllBytes(existing.toPath()), StandardCharsets.UTF_8));
		// The conflict left the destination with only the old file.
		assertEquals(1, dstDir.list().length);

		// With CONFLICT_RENAME_DST the existing file is renamed to original1.report.txt and the
		// new one takes its name.
		CopyJob renamed = new CopyJob(src.getPath(), dstDir.getPath(), Option.CONFLICT_RENAME_DST);
		assertTrue(new FileCopier().copy(renamed));
		assertFalse(renamed.toString(), renamed.isError());
		assertEquals("new report", new String(Files.readAllBytes(existing.toPath()), StandardCharsets.UTF_8));
		assertEquals("old report", new String(Files.readAllBytes(new File(dstDir, "original1.report.txt").toPath()), StandardCharsets.UTF_8));

		// A missing source gives FILE_NOT_FOUND, and copy still returns true.
		CopyJob missing = new CopyJob(new File(tmp.getRoot(), "nothing").getPath(), dstDir.getPath());
		assertTrue(new FileCopier().copy(missing));
		assertEquals(CopyJob.Error.FILE_NOT_FOUND, missing.getFirstError());
	}
}
