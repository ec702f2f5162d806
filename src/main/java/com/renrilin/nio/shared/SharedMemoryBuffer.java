/*
 * A DataBuffer over part of a SharedMemory, known to it by freeIndex. It remembers where its data
 * starts and ends so the data can be read again. When freed, it hands freeIndex back to its
 * SharedMemory. done() frees it, so a send queue frees it after sending it or when dropping it.
 */
package com.renrilin.nio.shared;

import com.renrilin.nio.DataBuffer;

import java.nio.ByteBuffer;

/**
 * One slice of a SharedMemory, handed out by SharedMemory.allocate(). The buffer is marked at the start of the slice.
 * free() gives the slice (and everything allocated before it) back to the SharedMemory; a slice sent over a connection
 * is freed once it has been sent.
 */
public class SharedMemoryBuffer extends DataBuffer {

	private final SharedMemory sharedMemory;
	private final ByteBuffer buffer;
	private final int freeIndex;
	private final int originalPosition;
	/**
	 * Not final, because updateOriginalLimit() moves it after the data has been written.
	 */
	private int originalLimit;

	SharedMemoryBuffer(final SharedMemory sharedMemory, final ByteBuffer buffer, final int freeIndex) {
		super(buffer);
		this.sharedMemory = sharedMemory;
		this.buffer = buffer;
		this.freeIndex = freeIndex;
		this.originalPosition = buffer.position();
		this.originalLimit = buffer.limit();
		// The mark sits at the slice's start; reset() restores position and limit itself rather
		// than through the mark.
		buffer.mark();
	}

	/**
	 * Remember the buffer's current limit as the end of the data, for reset().
	 */
	public void updateOriginalLimit() {
		originalLimit = buffer.limit();
	}

	/**
	 * Make the whole slice readable again, from its start to the remembered end of the data.
	 */
	public void reset() {
		// The limit is set first because position() throws when the new position exceeds the
		// current limit, as it would after a limit moved below the start.
		buffer.limit(originalLimit);
		buffer.position(originalPosition);
	}

	/**
	 * Give the slice back to the SharedMemory.
	 */
	public void free() {
		sharedMemory.free(freeIndex);
	}

	@Override
	public void done() {
		free();
	}

	@Override
	public String toString() {
		return "SharedMemoryBuffer[freeIndex = " + freeIndex + ", buffer = " + buffer + "]";
	}
}
