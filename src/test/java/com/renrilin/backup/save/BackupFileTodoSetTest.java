package com.renrilin.backup.save;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.renrilin.backup.manifest.BackupFile;
import com.renrilin.io.path.FileId;
import com.renrilin.lang.ThreadUtils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.util.ArrayList;
import java.util.List;

/**
 * A backup set's todos for one destination as the backup queue works through them: handed out oldest first, a todo
 * being worked on is not handed out again, a finished one leaves the set and the counts, a file changed meanwhile
 * comes back, and the set is done only when loading is over and every todo was handed out.
 */
public class BackupFileTodoSetTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static FileTodoIndex index(String path, long lastMod) {
        BackupFile file = new BackupFile(FileId.getFileId(path), FileId.getFileId("/d"), (byte) 0, path);
        return FileTodoIndex.newIndex(file, true, 100, lastMod);
    }

    @Test
    public void todosAreHandedOutInOrderAndLeaveWhenDone() throws Exception {
        BackupClientStats stats = new BackupClientStats(1, 2);
        List<Long> rescans = new ArrayList<>();
        BackupFileTodoSet set = new BackupFileTodoSet(5L, 2, tmp.getRoot().getPath(), new BackupStatsManager(stats),
                rescans::add);
        set.open();
        set.startLoading();
        assertTrue(set.addFileTodoIndex(index("/d/b", 2000)));
        assertTrue(set.addFileTodoIndex(index("/d/a", 1000)));
        assertTrue(set.addFileTodoIndex(index("/d/c", 3000)));
        assertFalse("the same todo again", set.addFileTodoIndex(index("/d/c", 3000)));
        assertEquals(3, stats.getFileTodoStats(5L).getNumRemainingFilesToBackup());
        assertEquals(300, stats.getFileTodoStats(5L).getNumRemainingSourceBytes());

        FileTodoIndex first = set.getNextFileTodo(null);
        FileTodoIndex second = set.getNextFileTodo(first);
        assertEquals("/d/a", first.getBackupFile().getSourcePath());
        assertEquals("/d/b", second.getBackupFile().getSourcePath());

        // Finishing /d/a takes it out of the set and drops the remaining count from 3 to 2.
        set.removeInProgressFileTodo(new FileTodo(first));
        assertEquals(2, stats.getFileTodoStats(5L).getNumRemainingFilesToBackup());

        // a new pass skips /d/b, still being worked on; /d/a changed meanwhile and comes back
        assertTrue(set.addFileTodoIndex(index("/d/a", 4000)));
        // The walk restarts from null, and the re-added /d/a has lastMod 4000, later than /d/c's
        // 3000, so /d/c comes out first.
        assertEquals("/d/c", set.getNextFileTodo(null).getBackupFile().getSourcePath());
        set.doneLoading();
        assertFalse(set.isDoneLoading());
        FileTodoIndex changed = set.getNextFileTodo(index("/d/c", 3000));
        assertEquals(4000, changed.getSourceLastMod());
        // none left: the todo worker waits for new ones until woken
        new Thread(() -> {
            ThreadUtils.delay(200);
            set.wakeup();
        }).start();
        assertNull(set.getNextFileTodo(changed));
        assertTrue("every todo was handed out after loading", set.isDoneLoading());
        // The rescan callback was never called in this flow.
        assertTrue(rescans.isEmpty());
        set.close();
    }
}
