/*
 * Wraps one RandomAccessFile, so that opening, getting the channel and closing all go through
 * synchronized methods on the handle. open closes any file the handle already holds, so a handle
 * has at most one open file. getFileChannel returns null while nothing is open.
 */
package com.renrilin.io;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;

/**
 * An open file and its channel. open(sync) opens it to read; open(sync, true) to read and write, creating it when
 * missing; with sync, every write goes to the device before it returns.
 */
public class FileHandle {

	private final File file;
	private RandomAccessFile raf;

	public FileHandle(File file) {
		this.file = file;
	}

	/**
	 * @return a handle opened to write (or to read when write is false)
	 */
	public static FileHandle getFileHandle(File file, boolean write) throws IOException {
		final FileHandle handle = new FileHandle(file);
		handle.open(false, write);
		return handle;
	}

	public void open(boolean sync) throws IOException {
		open(sync, false);
	}

	public synchronized void open(boolean sync, boolean write) throws IOException {
		close();
		// Mode "r" ignores sync; "rws" makes each write reach the device, content and metadata,
		// before it returns; "rw" leaves that to the system.
		raf = new RandomAccessFile(file, write ? (sync ? "rws" : "rw") : "r");
	}

	public synchronized FileChannel getFileChannel() {
		// Null while the handle is closed; the channel belongs to the RandomAccessFile and closes
		// with it.
		return raf != null ? raf.getChannel() : null;
	}


	public synchronized void close() {
		if (raf != null) {
			try {
				// Closing the RandomAccessFile also closes its channel, so channels taken earlier
				// become unusable.
				raf.close();
			} catch (IOException e) {
				// the file is no longer used; a failed close leaves nothing to undo
			}
			// Cleared even after a failed close, so the handle counts as closed and a second close
			// does nothing.
			raf = null;
		}
	}

	/**
	 * Closes the handle, if any.
	 */
	public static void close(FileHandle handle) {
		if (handle != null) {
			handle.close();
		}
	}
}
