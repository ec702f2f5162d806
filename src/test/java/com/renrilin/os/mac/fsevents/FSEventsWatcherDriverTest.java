/*
 * Exercises the Java side of FSEventsWatcherDriver with a recording FSEventsLib in place of the
 * native library. The first test feeds events the way the native callback delivers them. It checks
 * which FileWatcher calls each event type produces and that directory scans reach the scanner
 * once. The second test traces the calls the driver makes into the library as watching starts,
 * exclusions change and a root is removed. In particular, it shows the watcher is created once and
 * later roots are added to it. The third test checks that event paths are rewritten to the letter
 * case of the selected root.
 */
package com.renrilin.os.mac.fsevents;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.renrilin.io.FileUtilityService;
import com.renrilin.io.filewatcher.FileWatcher;
import com.renrilin.jna.mac.FSEventsLib;
import com.renrilin.throttle.ThrottlerManager;
import com.renrilin.utils.Os;
import com.sun.jna.Memory;
import com.sun.jna.Native;
import com.sun.jna.Pointer;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The driver's Java side, run without the native library: the native watcher is replaced by a recording
 * FSEventsLib, and the native events are laid out in memory as the library sends them.
 */
public class FSEventsWatcherDriverTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Records the calls the driver makes into the native library. */
    private static class RecordingLib implements FSEventsLib {
        final List<String> calls = Collections.synchronizedList(new ArrayList<String>());
        /**
         * Returned by every create call, so the driver always holds this one watcher object.
         */
        final C42FileWatcher watcher = new C42FileWatcher(new Memory(8));

        /**
         * Records the roots, their count and the latency, e.g. "create [/tmp/a] 1 5.0".
         */
        public C42FileWatcher c42_file_watcher_create(c42_file_watcher_callback callback, String[] paths, int n,
                double latency) {
            calls.add("create " + Arrays.asList(paths) + " " + n + " " + latency);
            return watcher;
        }

        public void c42_file_watcher_start_watching(C42FileWatcher w) {
            calls.add("start");
        }

        public void c42_file_watcher_stop_watching(C42FileWatcher w) {
            calls.add("stop");
        }

        public void c42_file_watcher_add_paths(C42FileWatcher w, String[] paths, int n) {
            calls.add("add " + Arrays.asList(paths));
        }

        public void c42_file_watcher_remove_paths(C42FileWatcher w, String[] paths, int n) {
            calls.add("remove " + Arrays.asList(paths));
        }

        public void c42_file_watcher_set_exclusions(C42FileWatcher w, String[] paths, int n) {
            // Records null and its count when exclusions are cleared, e.g. "exclusions null 0".
            calls.add("exclusions " + (paths == null ? null : Arrays.asList(paths)) + " " + n);
        }
    }

    private static class RecordingWatcher extends FileWatcher {
        final List<String> calls = Collections.synchronizedList(new ArrayList<String>());

        RecordingWatcher(FSEventsWatcherDriver driver) {
            super(driver);
        }

        public void fileCreated(String path, Boolean directory) {
            calls.add("created " + path + " " + directory);
        }

        public void fileModified(String path, Boolean directory) {
            calls.add("modified " + path + " " + directory);
        }

        public void fileDeleted(String path, Boolean directory) {
            calls.add("deleted " + path + " " + directory);
        }

        public void rootChanged() {
            calls.add("rootChanged");
        }

        public void finished() {
            calls.add("finished");
        }
    }

    /**
     * The single worker thread is a daemon so that scan tasks left queued cannot keep the JVM
     * alive after the test.
     */
    private static FSEventsWatcherDriver newDriver(FSEventsLib lib) {
        return new FSEventsWatcherDriver(Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r);
            t.setDaemon(true);
            return t;
        }), lib, new FileUtilityService(), false, null, Os.Macintosh);
    }

    /** Sends events to the driver's callback laid out as the native library does: path, directory flag, type. */
    private static void sendEvents(FSEventsWatcherDriver driver, Object... pathDirType) {
        // Arguments come in threes (path, directory flag, type), so 24 arguments give 8 events.
        int n = pathDirType.length / 3;
        // Holding references to every Memory keeps JNA from freeing the native blocks before the
        // callback has read them.
        List<Memory> keep = new ArrayList<>();
        // Array of n pointers, one per event, as the callback receives it.
        Memory array = new Memory((long) n * Native.POINTER_SIZE);
        for (int i = 0; i < n; i++) {
            // Native.toByteArray ends the bytes with a NUL, so the driver can read the path as a C
            // string.
            byte[] path = Native.toByteArray((String) pathDirType[3 * i], "UTF-8");
            Memory text = new Memory(path.length);
            text.write(0, path, 0, path.length);
            // Path pointer, directory byte and event type are written at the offsets FSEventsLib
            // defines.
            Memory event = new Memory(16);
            event.setPointer(FSEventsLib.FSEventStructOffset.Path, text);
            event.setByte(FSEventsLib.FSEventStructOffset.IsDirectory, (byte) ((Boolean) pathDirType[3 * i + 1] ? 1 : 0));
            event.setInt(FSEventsLib.FSEventStructOffset.EventType, (Integer) pathDirType[3 * i + 2]);
            array.setPointer((long) i * Native.POINTER_SIZE, event);
            keep.add(text);
            keep.add(event);
        }
        // Calls the driver's callback directly on the test thread with the array and its length.
        driver.fileEventCallback.apply(array, n);
    }

    @Test
    public void nativeEventsReachTheFileWatcherAndDirectoryScansRunOnTheScanWorker() throws Exception {
        File root = tmp.newFolder("watched");
        File file = new File(root, "a.txt");
        file.createNewFile();
        File sub = new File(root, "sub");
        sub.mkdir();

        RecordingLib lib = new RecordingLib();
        FSEventsWatcherDriver driver = newDriver(lib);
        RecordingWatcher watcher = new RecordingWatcher(driver);
        BlockingQueue<String> scanned = new LinkedBlockingQueue<>();
        // The scanner only records the directory it is asked to scan, so the test sees which scans
        // reach the worker and how many.
        driver.setDirectoryScanner(new FSEventsDirectoryScanner(watcher, ThrottlerManager.NO_THROTTLE) {
            @Override
            public void scanDirectory(File dir) {
                scanned.add(dir.getPath());
            }
        });
        watcher.startWatching(Collections.singletonList(root));

        String r = root.getAbsolutePath();
        // Trace: type 0 gives created, 1 modified and 2 deleted. The two type 3 events, on the
        // upper-cased root and on sub, give one rootChanged and one scan of sub between them. Type
        // 4 gives modified on the file and rootChanged on the root itself, and type 99 gives
        // nothing.
        sendEvents(driver,
                file.getPath(), false, 0,
                sub.getPath(), true, 1,
                r + "/gone", false, 2,
                r.toUpperCase(), true, 3,
                sub.getPath(), true, 3,
                file.getPath(), false, 4,
                r, true, 4,
                r + "/odd", false, 99);

        assertEquals(Arrays.asList(
                "created " + file.getPath() + " false",
                "modified " + sub.getPath() + " true",
                "deleted " + r + "/gone false",
                "rootChanged",
                "modified " + file.getPath() + " false",
                "rootChanged"), watcher.calls);
        // the watched root itself is not scanned; the directory under it is, once
        assertEquals(sub.getPath(), scanned.poll(5, TimeUnit.SECONDS));
        // A second poll that stays empty for 200 ms shows sub was scanned only once.
        assertNull(scanned.poll(200, TimeUnit.MILLISECONDS));
    }

    @Test
    public void watcherIsCreatedOnceAndExclusionsSetBeforeStartAreSentAfterIt() throws Exception {
        RecordingLib lib = new RecordingLib();
        FSEventsWatcherDriver driver = newDriver(lib);
        new RecordingWatcher(driver);
        File a = tmp.newFolder("a");
        File b = tmp.newFolder("b");

        // Asking to watch without subdirectories is rejected with IllegalArgumentException before
        // any native call.
        try {
            driver.startWatching(Collections.singletonList(a), false);
            fail("watching without subdirectories is refused");
        } catch (IllegalArgumentException expected) {
        }
        // Set before any watcher exists, so nothing is sent yet.
        driver.setExclusions(Collections.singletonList("/excluded"));
        // An empty root list makes no native call.
        driver.startWatching(Collections.emptyList(), true);
        // The first real root creates the watcher with latency 5.0 and starts it; the stored
        // exclusions are sent only after the start.
        driver.startWatching(Collections.singletonList(a), true);
        // Later roots are added to the existing watcher, which is started again and sent the
        // exclusions again.
        driver.startWatching(Collections.singletonList(b), true);
        // With a watcher in place, clearing exclusions goes straight through as null with a count
        // of 0.
        driver.setExclusions(null);
        // Removing one root while another is still watched sends only a remove, never a stop.
        driver.stopWatchingAll(Collections.singletonList(a));

        assertEquals(Arrays.asList(
                "create [" + a.getAbsolutePath() + "] 1 5.0",
                "start",
                "exclusions [/excluded] 1",
                "add [" + b.getAbsolutePath() + "]",
                "start",
                "exclusions [/excluded] 1",
                "exclusions null 0",
                "remove [" + a.getAbsolutePath() + "]"), lib.calls);
    }

    @Test
    public void eventPathsUnderARootGetTheCaseOfThePathSelection() {
        Map<String, String> diskToSelection = new HashMap<>();
        diskToSelection.put("/Users/a/documents", "/Users/a/Documents");

        // The matching prefix on disk, "/Users/a/documents", is replaced by the selection's
        // spelling, and the rest of the path is kept.
        assertEquals("/Users/a/Documents/Report.txt",
                FSEventsWatcherDriver.getTransformedPath("/Users/a/documents/Report.txt", diskToSelection));
        // A path under no root in the map is returned unchanged.
        assertEquals("/Users/b/documents/x", FSEventsWatcherDriver.getTransformedPath("/Users/b/documents/x", diskToSelection));
    }
}
