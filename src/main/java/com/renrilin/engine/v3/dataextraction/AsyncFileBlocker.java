/*
 * A producer and consumer pair over a bounded queue. start submits read to the executor, which
 * queues blocks of up to blockSize bytes and then the shared END marker, while the caller polls
 * getNextBlock until isComplete. The volatile closed flag is checked by the producer's loops, so
 * close can stop it even while the queue is full. Read errors are kept in a volatile field for the
 * caller to test after the end. start must be called before any block can arrive.
 */
package com.renrilin.engine.v3.dataextraction;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Optional;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * Reads a file in blocks of a given size on another thread (the file-blocking executor), a few blocks ahead of the
 * reader: the file's I/O overlaps the checksumming and chunking of the blocks read before. Closing it stops the
 * read.
 */
class AsyncFileBlocker implements AutoCloseable {

	/** One piece of the file: its bytes (the first byteCount are the file's). */
	static class FileBlock {
		private final byte[] bytes;
		private final int byteCount;

		FileBlock(byte[] bytes, int byteCount) {
			this.bytes = bytes;
			this.byteCount = byteCount;
		}

		byte[] getBytes() {
			return bytes;
		}

		int getByteCount() {
			return byteCount;
		}
	}

	/**
	 * Compared by identity in getNextBlock, so no real block can be mistaken for it.
	 */
	private static final FileBlock END = new FileBlock(new byte[0], 0);

	private final File file;
	private final int blockSize;
	private final BlockingQueue<FileBlock> blocks;
	private final ExecutorService executor;
	private volatile Throwable error;
	private volatile boolean closed;
	private boolean complete;
	private Future<?> reader;

	AsyncFileBlocker(File file, int blockSize, int blocksAhead, ExecutorService executor) {
		this.file = file;
		this.blockSize = blockSize;
		// The capacity bounds read-ahead memory to about blocksAhead × blockSize bytes; 4 blocks
		// of 1 MiB hold at most 4 MiB.
		this.blocks = new ArrayBlockingQueue<>(blocksAhead);
		this.executor = executor;
	}

	void start() {
		reader = executor.submit(this::read);
	}

	private void read() {
		try (InputStream in = new FileInputStream(file)) {
			while (!closed) {
				// A new array for every block, since a queued block must stay intact while the
				// caller still reads it.
				byte[] bytes = new byte[blockSize];
				// readNBytes fills the whole block unless the file ends, so only the last block is
				// short; 0 means the file has ended.
				int n = in.readNBytes(bytes, 0, blockSize);
				if (n <= 0) {
					break;
				}
				put(new FileBlock(bytes, n));
			}
		} catch (IOException | RuntimeException e) {
			error = e;
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		} finally {
			try {
				// END is queued in finally, so the caller sees the end after success, a failure or
				// an interrupt alike.
				put(END);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	}

	private void put(FileBlock block) throws InterruptedException {
		// A timed offer in a loop rather than put, so a close while the queue is full ends the
		// wait within about 100 ms.
		while (!closed && !blocks.offer(block, 100, TimeUnit.MILLISECONDS)) {
			// the reader has not taken a block yet
		}
	}

	/** The next block, or empty when none came within a short wait or the file has ended. */
	Optional<FileBlock> getNextBlock() throws IOException {
		try {
			// A null after 100 ms yields empty while complete stays false, so callers must check
			// isComplete to tell a slow read from the end.
			FileBlock block = blocks.poll(100, TimeUnit.MILLISECONDS);
			if (block == END) {
				complete = true;
				return Optional.empty();
			}
			return Optional.ofNullable(block);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new IOException("Interrupted while reading " + file, e);
		}
	}

	/** Whether the whole file has been handed out (or its read failed). */
	boolean isComplete() {
		return complete;
	}

	boolean isError() {
		return error != null;
	}

	Throwable getError() {
		return error;
	}

	@Override
	public void close() {
		closed = true;
		blocks.clear();
		// Cancels only when END has not been taken yet, interrupting the reader thread.
		if (reader != null && !complete) {
			reader.cancel(true);
		}
	}
}
