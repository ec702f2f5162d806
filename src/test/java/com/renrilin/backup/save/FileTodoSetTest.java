package com.renrilin.backup.save;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.renrilin.backup.manifest.BackupFile;
import com.renrilin.io.path.FileId;
import com.renrilin.os.file.FileStat;

public class FileTodoSetTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * The parent "/data" is fixed; length and lastMod vary so the byte counts and the order can be
	 * checked.
	 */
	private static FileTodoIndex todo(String path, long length, long lastMod) {
		BackupFile file = new BackupFile(FileId.getFileId(path), FileId.getFileId("/data"), FileStat.FILE, path);
		return FileTodoIndex.newIndex(file, true, length, lastMod);
	}

	/** Todos come out oldest first; an unchanged one is not queued twice, a changed one replaces it; all survives a reopen. */
	@Test
	public void queuesTodosInOrderAndKeepsThemAcrossReopen() throws Exception {
		String path = new File(tmp.getRoot(), "todo.fts").getPath();
		FileTodoSet set = new FileTodoSet(path).open();
		set.addFileTodoIndex(todo("/data/c", 30, 3000));
		set.addFileTodoIndex(todo("/data/a", 10, 1000));
		set.addFileTodoIndex(todo("/data/b", 20, 2000));
		FileTodoIndex same = todo("/data/a", 10, 1000);
		assertSame(same, set.addFileTodoIndex(same));
		set.addFileTodoIndex(todo("/data/b", 25, 4000));
		assertEquals(3, set.getNumTodos());
		assertEquals(65, set.getNumSourceBytes());
		set.close();

		FileTodoSet again = new FileTodoSet(path).open();
		try {
			// After the reopen the order is a (1000), c (3000), then b, whose new lastMod 4000
			// moved it to the end.
			FileTodoIndex first = again.getNextFileTodo(null);
			assertEquals("/data/a", first.getBackupFile().getSourcePath());
			FileTodoIndex second = again.getNextFileTodo(first);
			assertEquals("/data/c", second.getBackupFile().getSourcePath());
			FileTodoIndex third = again.getNextFileTodo(second);
			assertEquals(25, third.getSourceLength());
			assertNull(again.getNextFileTodo(third));

			again.removeFileTodoIndex(first.getFileId());
			assertFalse(again.containsFileTodoIndex(first.getFileId()));
			// With a gone, a fresh walk from null starts at c, and the count falls to 2.
			assertEquals("/data/c", again.getNextFileTodo(null).getBackupFile().getSourcePath());
			assertEquals(2, again.getNumTodos());
		} finally {
			again.close();
		}
	}
}
