/*
 * Watcher that ignores progress and save requests and always reports that the thread was not
 * interrupted.
 */
package com.renrilin.io;

/**
 * An IFileCopierWatcher that ignores the progress and is never interrupted, for a FileCopier built without one.
 */
public class NullFileCopierWatcher implements IFileCopierWatcher {

	public void notify(CopyJob job) {
	}

	public void save() {
	}

	public boolean isInterrupted() {
		return false;
	}
}
