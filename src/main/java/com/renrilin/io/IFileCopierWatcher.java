/*
 * Callback a FileCopier uses to report job progress, have its job queue saved, and check whether
 * it should stop.
 */
package com.renrilin.io;

/**
 * Follows a FileCopier at work: told of each job's progress, asked to save the job queue when a move cannot be undone
 * without it, and asked whether the copying thread was interrupted.
 */
public interface IFileCopierWatcher {

	public void notify(CopyJob job);

	public void save();

	public boolean isInterrupted();
}
