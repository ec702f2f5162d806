/*
 * Holds the two ways a session's pair of file activity tables, prefixes 14 and 15, can be assigned
 * to current and future, and the stored pointer value for each.
 */
package com.renrilin.engine.v3.localstorage.leveldb;

import com.renrilin.protos.client.V3LocalStorage.FileActivityQueuePointer;

/**
 * Which of the two file activity tables holds the current queue and which the future queue. A flip of the queues
 * swaps them, so the stored pointer names the table that is current now.
 */
public enum FileActivityQueueTableMapping {
	A_CURRENT(FileActivityQueuePointer.QUEUE_A, (byte) 14, (byte) 15),
	B_CURRENT(FileActivityQueuePointer.QUEUE_B, (byte) 15, (byte) 14);

	private final FileActivityQueuePointer pointer;
	private final byte currentPrefix;
	private final byte futurePrefix;

	FileActivityQueueTableMapping(FileActivityQueuePointer pointer, byte currentPrefix, byte futurePrefix) {
		this.pointer = pointer;
		this.currentPrefix = currentPrefix;
		this.futurePrefix = futurePrefix;
	}

	static FileActivityQueueTableMapping of(FileActivityQueuePointer pointer) {
		// Every pointer value other than QUEUE_B maps to A_CURRENT.
		return pointer == FileActivityQueuePointer.QUEUE_B ? B_CURRENT : A_CURRENT;
	}

	public byte toCurrentQueueTablePrefix() {
		return currentPrefix;
	}

	public byte toFutureQueueTablePrefix() {
		return futurePrefix;
	}

	public FileActivityQueueTableMapping toggle() {
		// A_CURRENT (current 14, future 15) toggles to B_CURRENT (current 15, future 14); toggling
		// twice returns to the start.
		return this == A_CURRENT ? B_CURRENT : A_CURRENT;
	}

	public FileActivityQueuePointer getFileActivityQueuePointer() {
		return pointer;
	}
}
