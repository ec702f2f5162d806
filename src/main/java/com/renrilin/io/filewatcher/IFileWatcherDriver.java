/*
 * Platform-specific watching mechanism. Its FileWatcher is set first, then it is started, and it
 * reports changes through that watcher's callbacks.
 */
package com.renrilin.io.filewatcher;

import java.io.File;
import java.util.Collection;

/**
 * The platform's way of watching directories for changes; it reports each change to its FileWatcher.
 */
public interface IFileWatcherDriver {

	public void setFileWatcher(FileWatcher fileWatcher);

	/**
	 * With watchSubDirs false, only the listed directories themselves are watched.
	 */
	public void startWatching(Collection<File> paths, boolean watchSubDirs) throws Exception;

	public void stopWatchingAll(Collection<File> paths);

	/**
	 * Stop watching everything; the FileWatcher is told it is finished.
	 */
	public void stop();

	public void wakeup();

	/**
	 * Adds a single directory to the watch.
	 */
	public void watchDirectory(File dir);

	/**
	 * Paths not to report changes under; drivers that cannot leave paths out ignore them.
	 */
	default void setExclusions(Collection<String> exclusions) {
	}
}
