/*
 * Exercises the static BackupRuleFactory, whose pattern list is global state set by initialize.
 * The After hook calls initialize() with no arguments after every test, so one test's patterns do
 * not leak into the next. Rules are picked per FileTodo from its path and type byte, and every
 * rule class must round-trip through its getRuleId.
 */
package com.renrilin.backup.handler.rule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.renrilin.backup.manifest.BackupFile;
import com.renrilin.backup.save.FileTodo;
import com.renrilin.backup.save.FileTodoIndex;
import com.renrilin.io.path.FileId;
import com.renrilin.utils.PatternList;

import org.junit.After;
import org.junit.Test;

/**
 * How the backup rule of a file is chosen (the no-compression patterns before the catch-all default; symlinks by
 * type) and found again by the id stored with its versions.
 */
public class BackupRuleFactoryTest {

    /**
     * Only the path and the type byte vary between calls, and they are what rule selection reads
     * here; the parent id is fixed.
     */
    private static FileTodo todo(String path, byte type) {
        BackupFile file = new BackupFile(FileId.getFileId(path), FileId.getFileId("/p"), type, path);
        return new FileTodo(FileTodoIndex.newIndex(file, true, 10, 10));
    }

    @After
    public void reset() {
        BackupRuleFactory.initialize();
    }

    @Test
    public void rulesByFileNameAndType() {
        BackupRuleFactory.initialize(new PatternList(".*\\.(zip|jpg)"));
        // The pattern is lower case yet Photos.ZIP matches, so the factory's match ignores case; a
        // non-matching .txt falls through to the compressed default.
        IBackupRule zip = BackupRuleFactory.getRuleByFileTodo(todo("/home/u/Photos.ZIP", (byte) 0));
        assertTrue(zip instanceof NoCompressionBackupRule);
        assertFalse(zip.isCompressed());

        IBackupRule text = BackupRuleFactory.getRuleByFileTodo(todo("/home/u/notes.txt", (byte) 0));
        assertTrue(text instanceof DefaultBackupRule);
        assertTrue(text.isCompressed());

        // Type 4 is expected to give a symlink rule whatever the patterns are, while type 1 with
        // no extension gets the default.
        assertTrue(BackupRuleFactory.getRuleByFileTodo(todo("/home/u/link", (byte) 4)) instanceof SymlinkBackupRule);
        assertTrue(BackupRuleFactory.getRuleByFileTodo(todo("/home/u", (byte) 1)) instanceof DefaultBackupRule);
    }

    @Test
    public void everyRuleIsFoundAgainByItsId() {
        BackupRuleFactory.initialize();
        IBackupRule[] rules = { new DefaultBackupRule(), new NoCompressionBackupRule(), new SymlinkBackupRule(),
                new Default128BackupRule(), new CompressFirst128BackupRule(), new NoCompression128BackupRule(),
                new Symlink128BackupRule() };
        for (IBackupRule rule : rules) {
            // Compares classes, not instances, since getRuleById may return an object other than
            // the one constructed here.
            assertEquals(rule.getClass(), BackupRuleFactory.getRuleById(rule.getRuleId()).getClass());
        }
        // the manifests fall back to handler id 4 for deleted versions: the default rule
        assertTrue(BackupRuleFactory.getRuleById((short) 4) instanceof DefaultBackupRule);
        try {
            // An id that no rule owns throws rather than returning null.
            BackupRuleFactory.getRuleById((short) 99);
            fail("unknown rule id");
        } catch (RuntimeException expected) {
        }
    }
}
