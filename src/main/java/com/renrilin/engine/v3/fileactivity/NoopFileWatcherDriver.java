/*
 * Implements the watcher driver with empty watch, wakeup and directory methods, so no platform
 * events are produced. Only stop() has an effect, which is to report the file watcher finished.
 */
package com.renrilin.engine.v3.fileactivity;

import com.renrilin.io.filewatcher.FileWatcher;
import com.renrilin.io.filewatcher.IFileWatcherDriver;

import java.io.File;
import java.util.Collection;

/**
 * A driver that watches nothing (the platform's watcher could not be set up): changes are found by the scans only.
 * Stopping still tells the file watcher it is finished.
 */
class NoopFileWatcherDriver implements IFileWatcherDriver {

	/**
	 * Set only through setFileWatcher. stop() dereferences it, so setFileWatcher must be called
	 * before stop().
	 */
	private FileWatcher fileWatcher;

	@Override
	public void setFileWatcher(FileWatcher fileWatcher) {
		this.fileWatcher = fileWatcher;
	}

	@Override
	public void startWatching(Collection<File> paths, boolean watchSubDirs) {
	}

	@Override
	public void stopWatchingAll(Collection<File> paths) {
	}

	@Override
	public void stop() {
		// Without this call, the file watcher is never told that its driver has ended.
		fileWatcher.finished();
	}

	@Override
	public void wakeup() {
	}

	@Override
	public void watchDirectory(File dir) {
	}
}
