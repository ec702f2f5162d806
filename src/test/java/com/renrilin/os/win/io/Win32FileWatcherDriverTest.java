/*
 * Wires a WinNTOverlappedFileSystemWatcher, running on a recording IWatcherManager, to a
 * Win32FileWatcherDriver and a FileWatcher. It checks both directions of the link. From the driver
 * to the native side, it traces which native calls are made for the roots and on stop. From the
 * native side back, it calls the native file-event callback with each Windows action code and
 * checks which FileWatcher call each one becomes.
 */
package com.renrilin.os.win.io;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.renrilin.io.filewatcher.FileWatcher;
import com.renrilin.os.win.io.c42WindowsFileWatcher.IWatcherManager;
import com.renrilin.os.win.io.winpack.WatcherOptions;
import com.renrilin.os.win.io.winpack.WinNTOverlappedFileSystemWatcher;
import com.sun.jna.Pointer;
import com.sun.jna.WString;
import com.sun.jna.platform.win32.WinDef;

public class Win32FileWatcherDriverTest {

	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	private final List<String> calls = new ArrayList<>();
	/**
	 * Captured when the watcher is made, so the test can raise events as the native side would.
	 */
	private IWatcherManager.file_event_callback callback;

	/** The native watcher as the driver sees it: records the calls and keeps the callback. */
	private final IWatcherManager nativeWatcher = new IWatcherManager() {
		public Pointer MakeWatcher(int numberOfElements, file_event_callback cb) {
			callback = cb;
			calls.add("make " + numberOfElements);
			return new Pointer(42);
		}

		public void TerminateAndFree(Pointer watcher) {
			calls.add("terminate");
		}

		public void StartWatchingDirectory(Pointer watcher, WString path, boolean watchChildren, int mask) {
			calls.add("start " + new File(path.toString()).getName() + " " + watchChildren + " 0x" + Integer.toHexString(mask));
		}

		public void StopWatchingDirectory(Pointer watcher, WString path) {
			calls.add("stop " + new File(path.toString()).getName());
		}
	};

	@Test
	public void watchesTheDirectoriesAndTurnsWindowsActionsIntoFileWatcherEvents() throws Exception {
		// The four flags become the mask passed to StartWatchingDirectory: file name 0x1, dir name
		// 0x2, size 0x8 and last write 0x10 add up to 0x1b.
		WatcherOptions options = new WatcherOptions();
		options.setNotifyChangeFileName(true);
		options.setNotifyChangeDirName(true);
		options.setNotifyChangeSize(true);
		options.setNotifyLastModified(true);
		// The 64 passed here reaches MakeWatcher unchanged, giving "make 64".
		WinNTOverlappedFileSystemWatcher watcher = new WinNTOverlappedFileSystemWatcher(nativeWatcher, 64, options);
		Win32FileWatcherDriver driver = new Win32FileWatcherDriver(watcher);
		// Registering the driver as a listener is what routes the callback's events into it.
		watcher.addFileSysteEventListener(driver);
		List<String> events = new ArrayList<>();
		FileWatcher fileWatcher = new FileWatcher(driver) {
			public void fileCreated(String path, Boolean directory) {
				events.add("created " + path);
			}

			public void fileModified(String path, Boolean directory) {
				events.add("modified " + path);
			}

			public void fileDeleted(String path, Boolean directory) {
				events.add("deleted " + path);
			}

			public void rootChanged() {
			}

			public void finished() {
				events.add("finished");
			}
		};

		File dir = temp.newFolder("docs");
		// Only the existing directory is watched, with children; the plain file and the missing
		// path produce no start call.
		fileWatcher.startWatching(List.of(dir, temp.newFile("plain.txt"), new File(temp.getRoot(), "missing")));
		// Windows action codes 1 to 5 are added, removed, modified, renamed-old-name and
		// renamed-new-name, which the driver reports as created, deleted, modified, deleted,
		// created.
		for (int action = 1; action <= 5; action++) {
			// The path is passed to the FileWatcher as given, even though it does not lie under
			// the watched folder.
			callback.apply(new WinDef.DWORD(action), new WString("C:\\docs\\f" + action));
		}
		// Stopping sends one stop per watched directory and then calls finished.
		fileWatcher.stop();

		assertEquals(List.of("make 64", "start docs true 0x1b", "stop docs"), calls);
		assertEquals(List.of("created C:\\docs\\f1", "deleted C:\\docs\\f2", "modified C:\\docs\\f3", "deleted C:\\docs\\f4",
				"created C:\\docs\\f5", "finished"), events);
	}
}
