package com.renrilin.io;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

/**
 * How a DataFile reaches the bytes of its file: straight through the file channel, or through a block cache that
 * several files share. Made by IOStrategyFactory.
 */
public interface IOStrategy {

	/** The file this strategy reads and writes. */
	File getPath();

	/** Read into dst from the given position; returns the bytes read, or -1 at the end of the file. */
	int read(FileChannel channel, ByteBuffer dst, long position) throws IOException;

	/** Write src at the given position; returns the bytes written. */
	int write(FileChannel channel, ByteBuffer src, long position) throws IOException;

	/** Called after the file was truncated to the given size. */
	void truncated(long size);

	/** Called when the DataFile closes its file. */
	void closed();
}
