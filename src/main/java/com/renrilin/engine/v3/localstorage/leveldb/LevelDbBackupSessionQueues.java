/*
 * Keeps one BackupSessionFileActivityQueue per session in memory, built on first use from the
 * session's stored queue pointer. It routes offers, peeks, removals and flips to that queue.
 * Building a queue also creates a default backup session data record when none exists, so the
 * first file activity call for a session leaves a record behind. The map is guarded by this
 * object's monitor in queue, flipOrFlush and remove(id); the per-queue calls made after queue
 * returns run outside it.
 */
package com.renrilin.engine.v3.localstorage.leveldb;

import com.renrilin.engine.v3.datasession.BackupSessionId;
import com.renrilin.engine.v3.fileactivity.FileActivityEvent;
import com.renrilin.protos.client.V3LocalStorage.BackupSessionDataRecord;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * The backup sessions' file activity queues in the local storage, one pair of tables (current and future) a
 * session, under the prefixes its backup session data's queue pointer names. A flip of the queues is kept in that
 * pointer.
 */
public class LevelDbBackupSessionQueues {

	private final LevelDbLocalStorage storage;
	/**
	 * The cache lives only in this instance; a new instance rebuilds each queue from the stored
	 * pointer, which is why flips are written back to the record.
	 */
	private final Map<BackupSessionId, BackupSessionFileActivityQueue> queues = new HashMap<>();

	public LevelDbBackupSessionQueues(LevelDbLocalStorage storage) {
		this.storage = storage;
	}

	private synchronized BackupSessionFileActivityQueue queue(BackupSessionId id) throws IOException {
		BackupSessionFileActivityQueue queue = queues.get(id);
		if (queue == null) {
			BackupSessionDataRecord record = storage.getBackupSessionDataFile().getRecord(id);
			if (record == null) {
				record = BackupSessionDataRecord.getDefaultInstance();
				// Persisted so the pointer read here is the one later flips update, and so later
				// backup session data writes find a record.
				storage.getBackupSessionDataFile().putRecord(id, record);
			}
			FileActivityQueueTableMapping mapping = LocalStorageAdapter.toQueueTableMapping(record.getCurrentQueuePointer());
			// Both tables live in the same store: the current and future prefixes come from the
			// mapping, and each table is scoped to the session id.
			queue = new BackupSessionFileActivityQueue(
					new BackupSessionFileActivityVirtualTable(storage.getMetadataDB(), mapping.toCurrentQueueTablePrefix(), id),
					new BackupSessionFileActivityVirtualTable(storage.getMetadataDB(), mapping.toFutureQueueTablePrefix(), id));
			queues.put(id, queue);
		}
		return queue;
	}

	public void offer(BackupSessionId id, FileActivityEvent event, boolean future) throws IOException {
		if (future) {
			queue(id).offerFuture(event);
		} else {
			queue(id).offer(event);
		}
	}

	/** The first event of the current queue, or a FinishedFilesEvent when it is empty. */
	public FileActivityEvent peek(BackupSessionId id) throws IOException {
		return queue(id).peek();
	}

	public void remove(BackupSessionId id, String path, long lastModProcessed) throws IOException {
		queue(id).removeEntry(path, lastModProcessed);
	}

	/** Flips the queues when the current one is empty (the pointer is kept), else moves the future into it. */
	public synchronized boolean flipOrFlush(BackupSessionId id) throws IOException {
		boolean flipped = queue(id).flipOrFlushQueues();
		if (flipped) {
			// queue(id) has just made sure a record exists. The stored pointer is toggled, so
			// QUEUE_A becomes QUEUE_B and back.
			BackupSessionDataRecord record = storage.getBackupSessionDataFile().getRecord(id);
			storage.getBackupSessionDataFile().putRecord(id, record.toBuilder().setCurrentQueuePointer(
					LocalStorageAdapter.toQueueTableMapping(record.getCurrentQueuePointer()).toggle()
							.getFileActivityQueuePointer()).build());
		}
		return flipped;
	}

	public synchronized void remove(BackupSessionId id) throws IOException {
		BackupSessionFileActivityQueue queue = queues.remove(id);
		// Only a queue cached in this instance is cleared; for a session not touched since this
		// instance was built, nothing is cleared here.
		if (queue != null) {
			queue.clear();
		}
	}
}
