/*
 * Drives the scheduled file queue manager end to end with a fake platform driver and a backup set
 * stub. The manager is set up, handed the driver, given the set's queue and started. The test then
 * feeds file events straight into the watcher the manager installed on the driver, flushes the
 * set's queue and compares what the set recorded. The driver only keeps the list of watched paths,
 * and the stub records one action code per file name.
 */
package com.renrilin.backup.watcher;

import static org.junit.Assert.assertEquals;

import com.renrilin.io.filewatcher.FileWatcher;
import com.renrilin.io.filewatcher.IFileWatcherDriver;
import com.renrilin.io.path.Path;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Watched changes reach a backup set through its scheduled file queue: the watcher's events are merged per file
 * (created then deleted cancels out, a modified file that is then deleted is checked as deleted, repeats count once)
 * and handed to the set when they are due (here: flushed), changes outside the set's selection left out.
 */
public class ScheduledFileQueueManagerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** The platform's watcher: the test reports the changes it would see. */
    private static final class Driver implements IFileWatcherDriver {
        /**
         * Set by the manager through setFileWatcher during initFileWatcher; the test calls its
         * file methods to report events, so it is null before that.
         */
        FileWatcher watcher;
        /**
         * Grows on startWatching and shrinks on stopWatchingAll; after start it holds only the
         * set's root.
         */
        final List<File> watched = new ArrayList<>();

        public void setFileWatcher(FileWatcher fileWatcher) {
            this.watcher = fileWatcher;
        }

        public void startWatching(Collection<File> paths, boolean watchSubDirs) {
            watched.addAll(paths);
        }

        public void stopWatchingAll(Collection<File> paths) {
            watched.removeAll(paths);
        }

        public void stop() {
        }

        public void wakeup() {
        }

        public void watchDirectory(File dir) {
        }
    }

    /** A backup set selecting one folder. */
    private static final class Paths implements IScheduledFilePaths {
        final Path root;
        /**
         * Synchronized so the handler's writes and the test's read go through one lock; a later
         * action for the same name overwrites the earlier one.
         */
        final Map<String, Integer> handled = Collections.synchronizedMap(new TreeMap<>());

        Paths(File root) {
            // The second argument is the directory flag, as isSelected(File) passes
            // file.isDirectory() in the same place.
            this.root = new Path(root.getAbsolutePath(), true);
        }

        public Long getId() {
            return 7L;
        }

        public Collection<Path> getPathsToWatch() {
            return Collections.singletonList(root);
        }

        public boolean isSelected(File file) {
            return root.contains(new Path(file.getAbsolutePath(), file.isDirectory()));
        }

        public boolean isSelected(Path path) {
            return root.contains(path);
        }

        public boolean isTopLevel(File file) {
            // Compares the absolute path with getSafePath, so only the root folder itself counts
            // as top level.
            return file.getAbsolutePath().equals(root.getSafePath());
        }

        public long getScheduledDelay() {
            // One hour, far longer than the test runs, so the timer hands nothing over and only
            // flushScheduledFiles delivers the actions.
            return 60 * 60 * 1000L;
        }

        public void handleScheduledFileActions(Collection<ScheduledFileAction> files) {
            for (ScheduledFileAction action : files) {
                // Keyed by bare name, so the assertion sees one entry per file.
                handled.put(action.getFile().getName(), action.getAction());
            }
        }

        public void handleScheduledFileQueueChange(ScheduledFileQueue.ScheduledFileStats stats) {
        }
    }

    @Test
    public void changesAreMergedPerFileAndHandedToTheBackupSet() throws Exception {
        File root = tmp.newFolder("set");
        File other = tmp.newFolder("other");
        String a = new File(root, "a.txt").getPath();
        String b = new File(root, "b.txt").getPath();
        String c = new File(root, "c.txt").getPath();
        Paths paths = new Paths(root);
        Driver driver = new Driver();
        ScheduledFileQueueManager manager = new ScheduledFileQueueManager();
        manager.setUp();
        manager.initFileWatcher(driver);
        manager.addQueue(paths);
        manager.start();
        try {
            // Checked after start, by which point the set's root has been passed to startWatching.
            assertEquals(Collections.singletonList(root), driver.watched);

            // a is created then deleted, which cancels out; b is modified twice and counts once; c
            // is modified then deleted and is handled as deleted; d lies in the other folder,
            // which isSelected rejects.
            driver.watcher.fileCreated(a, false);
            driver.watcher.fileDeleted(a, false);
            driver.watcher.fileModified(b, false);
            driver.watcher.fileModified(b, false);
            driver.watcher.fileModified(c, false);
            driver.watcher.fileDeleted(c, false);
            driver.watcher.fileCreated(new File(other, "d.txt").getPath(), false);

            // Hands the set its pending actions now instead of after the hour-long delay.
            manager.flushScheduledFiles(paths, 5000);

            Map<String, Integer> expected = new TreeMap<>();
            // 1 and 2 are the action codes the set receives for a modified and for a deleted file.
            expected.put("b.txt", 1);
            expected.put("c.txt", 2);
            assertEquals(expected, paths.handled);
        } finally {
            manager.tearDown();
        }
    }
}
