/*
 * Base for receivers of driver change reports. The constructor registers the watcher with its
 * driver, and the start and stop calls are passed through to the driver. Subclasses implement the
 * callbacks the driver then invokes.
 */
package com.renrilin.io.filewatcher;

import java.io.File;
import java.util.Collection;

/**
 * Receives the changes a driver sees in the watched directories. The directory flag is null when the driver cannot
 * tell.
 */
public abstract class FileWatcher {

	private final IFileWatcherDriver driver;

	protected FileWatcher(IFileWatcherDriver driver) {
		this.driver = driver;
		// Registration happens in the constructor, so a driver can report changes as soon as
		// startWatching is called.
		driver.setFileWatcher(this);
	}

	public IFileWatcherDriver getDriver() {
		return driver;
	}

	/**
	 * Watch the directories and everything under them.
	 */
	public void startWatching(Collection<File> paths) throws Exception {
		// Passing true has the driver watch subdirectories as well as the listed roots.
		driver.startWatching(paths, true);
	}

	public void stopWatchingAll(Collection<File> paths) {
		driver.stopWatchingAll(paths);
	}

	public void stop() {
		driver.stop();
	}

	public abstract void fileCreated(String path, Boolean directory);

	public abstract void fileModified(String path, Boolean directory);

	public abstract void fileDeleted(String path, Boolean directory);

	/**
	 * A watched root was moved, renamed or deleted.
	 */
	public abstract void rootChanged();

	/**
	 * The driver stopped; no more changes come.
	 */
	public abstract void finished();
}
