/*
 * Hands out slices of one fixed byte array in a circular way and blocks callers until enough space
 * has been released. allocIndex is the next offset to hand out, or -1 when nothing is held.
 * freeIndex is the offset up to which memory has been given back. allocate and free both update
 * these fields under the monitor lock, so slices have to be released in the order they were handed
 * out.
 */
package com.renrilin.nio.shared;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 *         <p>
 *         A fixed-size backing byte array that is handed out in consecutive slices. Each slice is returned as a
 *         SharedMemoryBuffer wrapping part of the backing array, so changes made through it show up in the backing array.
 *         </p>
 *         <p>
 *         Callers of allocate block on the monitor field until enough space has been freed or the memory is closed.
 *         </p>
 */
public class SharedMemory {

	private static final Logger log = Logger.getLogger(SharedMemory.class.getName());
	private final byte[] backing;
	private int allocIndex = -1;
	private int freeIndex;
	private boolean closed;
	private final Object[] monitor = new Object[0];
	private int waitingAllocLength;

	public SharedMemory(final int size) {
		backing = new byte[size];
	}

	public final void close() {
		closed = true;
		synchronized (this.monitor) {
			this.monitor.notifyAll();
		}
	}

	public final SharedMemoryBuffer allocate(final int length) throws SharedMemoryClosedException {
		// Checked only when assertions are enabled.
		assert length <= backing.length : "Internal buffer too small for requested length=" + length + ", " + this;
		synchronized (this.monitor) {
			while (!closed) {
				// When live data runs from freeIndex to allocIndex, the slice is taken at the
				// tail, or allocation restarts at 0 if the head up to freeIndex is large enough.
				// With a backing of 100, slices ending at 40 and 80, and the first one freed,
				// allocate(30) finds only 20 bytes at the tail and restarts at 0.
				if (freeIndex < allocIndex) {
					// behind
					if (backing.length - allocIndex >= length) {
						// wrap
						return wrap(length);
					} else if (freeIndex >= length) {
						allocIndex = 0;
						return wrap(length);
					}
				} else if (allocIndex < freeIndex) {
					// ahead of
					if (allocIndex == -1) {
						// -1 means everything has been released, so allocation restarts at offset
						// 0. Otherwise the free gap runs from allocIndex up to freeIndex.
						allocIndex = 0;
						freeIndex = 0;
						return wrap(length);
					} else if (freeIndex - allocIndex >= length) {
						// When a slice fills the gap exactly, the two indexes become equal, and
						// later calls wait for a free.
						return wrap(length);
					}
				}

				try {
					long start = System.currentTimeMillis();
					// Kept only for the toString diagnostics.
					waitingAllocLength = length;
					monitor.wait();
					if (log.isLoggable(Level.FINER)) {
						log.finer("SHARED MEM After waiting to allocate. waited(ms)=" + (System.currentTimeMillis() - start) + ", "
								+ this);
					}
				}
				catch (InterruptedException e) {
					// An interrupt does not abort the allocation; the loop rechecks the space and
					// waits again.
					Thread.interrupted();
				}
			}

			throw new SharedMemoryClosedException();
		}
	}

	private final SharedMemoryBuffer wrap(final int length) {
		final ByteBuffer byteBuffer = ByteBuffer.wrap(backing, allocIndex, length);
		allocIndex += length;
		// The buffer receives its slice's end offset, which is the kind of value free records as
		// released up to.
		return new SharedMemoryBuffer(this, byteBuffer, allocIndex);
	}

	final void free(final int freeIndex) {
		synchronized (this.monitor) {
			this.freeIndex = freeIndex;
			// Once the release catches up with allocation nothing is held, so the -1 marker lets
			// the next allocate start from 0.
			if (allocIndex == this.freeIndex) {
				allocIndex = -1;
			}

			this.monitor.notifyAll();
		}
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("SharedMemory[");
		sb.append("backing.length = ").append(backing.length);
		sb.append(", allocIndex = ").append(allocIndex);
		sb.append(", freeIndex = ").append(freeIndex);
		sb.append(", closed = ").append(closed);
		sb.append(", waitingAllocLength = ").append(waitingAllocLength);
		sb.append("]");

		return sb.toString();
	}

	public static final class SharedMemoryClosedException extends IOException {

		private static final long serialVersionUID = -8381291340300874691L;

	}
}
