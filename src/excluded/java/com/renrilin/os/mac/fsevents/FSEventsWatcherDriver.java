/*
 * Connects a native file-event watcher, loaded through JNA, to the program's FileWatcher. The
 * constructor builds five callbacks. Four forward created, modified, deleted and finished events
 * to the FileWatcher given to setFileWatcher, and the fifth answers scan requests by walking the
 * named directory with an FSEventsDirectoryScanner, so setFileWatcher must come before
 * startWatching lets native events arrive. The first startWatching creates the native watcher and
 * starts a QueryWorker thread that calls the native wakeup over and over; later calls only add
 * paths. stop and finalize invalidate the native handle and release it.
 */
package com.renrilin.os.mac.fsevents;

import com.renrilin.io.filewatcher.FileWatcher;
import com.renrilin.io.filewatcher.IFileWatcherDriver;
import com.renrilin.jna.mac.CoreFoundationLibrary;
import com.renrilin.jna.mac.FSEventsLib;
import com.renrilin.jna.mac.FSEventsLib.C42FileWatcher;
import com.renrilin.jna.mac.FSEventsLib.events_finished_callback;
import com.renrilin.jna.mac.FSEventsLib.file_created_callback;
import com.renrilin.jna.mac.FSEventsLib.file_deleted_callback;
import com.renrilin.jna.mac.FSEventsLib.file_modified_callback;
import com.renrilin.jna.mac.FSEventsLib.scan_directory_callback;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.AWorker;
import com.renrilin.utils.Os;
import com.renrilin.utils.SystemProperties;
import com.sun.jna.CallbackThreadInitializer;
import com.sun.jna.Native;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collection;

/**
 * Java wrapper for OS X FSEvents, backed by the cpnative library.
 */
public class FSEventsWatcherDriver implements IFileWatcherDriver {
	private static final Logger log = LoggerFactory.getLogger(FSEventsWatcherDriver.class, "FSEvents::");

	/**
	 * After the base class delay, the QueryWorker's delay waits up to this many milliseconds
	 * before the next native wakeup call.
	 */
	private static final long checkIntervalMs = 900L;

	private final FSEventsLib lib;

	/**
	 * Native watcher handle. It is null until the first startWatching and null again after stop,
	 * and startWatching, stopWatchingAll and stop test it to see whether a watcher exists.
	 */
	private C42FileWatcher nativeFileWatcher;

	private FileWatcher fileWatcher;

	private final QueryWorker queryWorker;

	private FSEventsDirectoryScanner directoryScanner;

	public FSEventsWatcherDriver() throws UnsatisfiedLinkError, IllegalArgumentException {
		if (!SystemProperties.isOs(Os.Macintosh)) {
			throw new IllegalArgumentException("OS X is the only supported platform");
		}
		// will throw UnsatisfiedLinkError
		lib = (FSEventsLib)Native.loadLibrary("cpnative", FSEventsLib.class);
		fileCreatedCallback = new file_created_callback() {

			@Override
			public void apply(String path, boolean isDirectory) {
				log.trace("Received created event for path={} isDir={}", path, isDirectory);
				getFileWatcher().fileCreated(path, isDirectory);
			}
		};
		fileModifiedCallback = new file_modified_callback() {

			@Override
			public void apply(String path, boolean isDirectory) {
				log.trace("Received modified event for path={} isDir={}", path, isDirectory);
				getFileWatcher().fileModified(path, isDirectory);
			}
		};
		fileDeletedCallback = new file_deleted_callback() {

			@Override
			public void apply(String path, boolean isDirectory) {
				log.trace("Received deleted event for path={} isDir={}", path, isDirectory);
				getFileWatcher().fileDeleted(path, isDirectory);
			}
		};
		scanDirectoryCallback = new scan_directory_callback() {

			@Override
			public void apply(String path) {
				// A request to rescan "/" is only logged, because walking from the root would
				// visit the whole file system.
				if (path.equals("/")) {
					log.info("Ignoring scan callback for root. Any missed events will be detected by the periodic scanner.");
				} else {
					try {
						log.debug("Received scan directory callback. Scanning dir={}", path);
						// Each entry below path is reported as modified to the FileWatcher,
						// through whichever scanner setFileWatcher or setDirectoryScanner stored
						// last. An IOException from the walk is logged at debug level and goes no
						// further.
						Files.walkFileTree(Paths.get(path), getDirectoryScanner());
					} catch (IOException e) {
						log.debug("unable to scan path: " + path);
					}
				}
			}
		};
		eventsFinishedCallback = new events_finished_callback() {

			@Override
			public void apply() {
				log.trace("received events finished callback");
				getFileWatcher().finished();
			}
		};
		// Callback threads are daemons and are not detached after each callback.
		CallbackThreadInitializer cbi = new CallbackThreadInitializer(true, false, "fsevents-callback");
		// The one initializer is registered on each of the five callback objects, so every native
		// callback thread gets the same daemon, detach and name settings.
		Native.setCallbackThreadInitializer(fileCreatedCallback, cbi);
		Native.setCallbackThreadInitializer(fileModifiedCallback, cbi);
		Native.setCallbackThreadInitializer(fileDeletedCallback, cbi);
		Native.setCallbackThreadInitializer(scanDirectoryCallback, cbi);
		Native.setCallbackThreadInitializer(eventsFinishedCallback, cbi);
		queryWorker = new QueryWorker("FSEventsQW");
	}

	public void setFileWatcher(FileWatcher fileWatcher) {
		this.fileWatcher = fileWatcher;
		// The scanner is rebuilt here so that rescans report to the same FileWatcher as the event
		// callbacks. A null watcher makes the scanner constructor throw IllegalArgumentException
		// after the field above has already been assigned.
		this.directoryScanner = new FSEventsDirectoryScanner(fileWatcher);
	}

	private FileWatcher getFileWatcher() {
		return fileWatcher;
	}

	protected final file_created_callback fileCreatedCallback;

	protected final file_modified_callback fileModifiedCallback;

	protected final file_deleted_callback fileDeletedCallback;

	protected final scan_directory_callback scanDirectoryCallback;

	protected final events_finished_callback eventsFinishedCallback;

	/**
	 * If watchSubDirs is false an exception will be thrown.
	 */
	public void startWatching(Collection<File> paths, boolean watchSubDirs) throws IllegalArgumentException {
		if (!watchSubDirs) {
			throw new IllegalArgumentException("Watching subdirectories is required");
		}
		if (paths == null || paths.isEmpty()) {
			throw new IllegalArgumentException("At least one path is required");
		}
		// Paths reach native code as absolute strings, so relative File objects are resolved
		// against the current working directory at this call.
		String[] pathStrings = new String[paths.size()];
		int i = 0;
		for (File f : paths) {
			pathStrings[i++] = f.getAbsolutePath();
		}
		// The callbacks and the first batch of paths are handed over only when the native watcher
		// is created; after that, paths are appended to the existing watcher.
		if (nativeFileWatcher == null) {
			nativeFileWatcher =
				lib.create_watcher(fileCreatedCallback, fileModifiedCallback, fileDeletedCallback, scanDirectoryCallback,
					eventsFinishedCallback, pathStrings, pathStrings.length);
			queryWorker.start(true);
		} else {
			lib.add_paths(nativeFileWatcher, pathStrings, pathStrings.length);
		}
	}

	public void stopWatchingAll(Collection<File> paths) {
		String[] pathStrings = new String[paths.size()];
		int i = 0;
		for (File f : paths) {
			pathStrings[i++] = f.getAbsolutePath();
		}
		// Without a native watcher the paths are converted but nothing is removed, and the call
		// returns quietly.
		if (nativeFileWatcher != null) {
			lib.remove_paths(nativeFileWatcher, pathStrings, pathStrings.length);
		}
	}

	public void stop() {
		if (nativeFileWatcher != null) {
			// The worker stops first, then the watcher is invalidated and its reference released
			// with CFRelease. Clearing the field makes a later startWatching create a fresh
			// watcher, and the FileWatcher is then told events are finished.
			queryWorker.stop();
			lib.invalidate(nativeFileWatcher);
			CoreFoundationLibrary.INSTANCE.CFRelease(nativeFileWatcher.getPointer());
			nativeFileWatcher = null;
			fileWatcher.finished();
		}
	}

	public synchronized void wakeup() {
		queryWorker.wakeup();
	}

	private class QueryWorker extends AWorker {

		public QueryWorker(String threadName) {
			super(threadName);
		}

		protected void doWork() {
			// Reads the outer nativeFileWatcher field on every pass instead of holding its own
			// copy.
			lib.wakeup(nativeFileWatcher);
		}

		@Override
		protected void delay() throws InterruptedException {
			super.delay();
			// wait needs the worker's own monitor to be held.
			synchronized (this) {
				this.wait(checkIntervalMs);
			}
		}

		@Override
		protected boolean handleException(Throwable e) {
			log.warn("Problem running FSEvents FileWatcher!", e);
			return true;
		}
	}

	private FSEventsDirectoryScanner getDirectoryScanner() {
		return directoryScanner;
	}

	protected void setDirectoryScanner(FSEventsDirectoryScanner directoryScanner) {
		this.directoryScanner = directoryScanner;
	}

	public void watchDirectory(File dir) {

	}

	@Override
	public void finalize() {
		// Performs the same release steps as stop, but does not stop the worker or call finished
		// on the FileWatcher.
		if (nativeFileWatcher != null) {
			lib.invalidate(nativeFileWatcher);
			CoreFoundationLibrary.INSTANCE.CFRelease(nativeFileWatcher.getPointer());
			nativeFileWatcher = null;
		}
	}
}
