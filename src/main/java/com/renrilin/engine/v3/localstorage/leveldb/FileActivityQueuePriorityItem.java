/*
 * Orders the entries of a file activity queue and keys them by path. lastModified is carried along
 * but takes no part in ordering or keying.
 */
package com.renrilin.engine.v3.localstorage.leveldb;

import com.renrilin.utils.KeyedPriorityQueue;

/**
 * A path in a backup session's file activity queue, in the order the session takes them: directories first (so a
 * folder reaches the destination before what it holds), then smaller files before larger ones, then by path.
 */
public class FileActivityQueuePriorityItem implements KeyedPriorityQueue.IKeyed, Comparable<FileActivityQueuePriorityItem> {

	private final String path;
	private final long length;
	private final long lastModified;
	private final boolean directory;

	public FileActivityQueuePriorityItem(String path, long length, long lastModified, boolean directory) {
		this.path = path;
		this.length = length;
		this.lastModified = lastModified;
		this.directory = directory;
	}

	public String getPath() {
		return path;
	}

	/** The path: a queue holds one item per path. */
	@Override
	public String getKey() {
		return path;
	}

	public long getLastModified() {
		return lastModified;
	}

	@Override
	public int compareTo(FileActivityQueuePriorityItem o) {
		// Worked order: a directory of length 5000 precedes a file of length 10. Files of 10 and
		// 20 bytes put 10 first. Two 10-byte files fall back to String.compareTo, so "a/b"
		// precedes "a/c".
		if (directory != o.directory) {
			return directory ? -1 : 1;
		}
		int c = Long.compare(length, o.length);
		return c != 0 ? c : path.compareTo(o.path);
	}

	@Override
	public String toString() {
		return "FileActivityQueuePriorityItem[" + path + ", length=" + length + ", lastModified=" + lastModified
				+ (directory ? ", dir" : "") + "]";
	}
}
