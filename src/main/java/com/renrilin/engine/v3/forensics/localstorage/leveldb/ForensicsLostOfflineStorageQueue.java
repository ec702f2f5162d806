/*
 * Keeps lost-event reports in persistent storage through ForensicsLostOfflineStorageVirtualTable,
 * keyed by ids the caller chooses. Reports are converted to records on add and rebuilt on peek.
 * peek only reads, and the caller passes the returned id to remove. Every method is synchronized
 * on the queue instance, so calls on one instance do not interleave.
 */
package com.renrilin.engine.v3.forensics.localstorage.leveldb;

import com.renrilin.archive.RangeBoundedEntryIterator;
import com.renrilin.engine.v3.forensics.DataIngestServiceLostReport;
import com.renrilin.protos.client.forensics.ForensicsLocalStorage.ForensicsLostOfflineStorageRecord;
import com.renrilin.securitycenter.stream.LostDeviceEventReport;

import java.io.IOException;
import java.util.Optional;

import net.jcip.annotations.GuardedBy;

public class ForensicsLostOfflineStorageQueue {
	/**
	 * Accessed only inside the queue's synchronized methods.
	 */
	@GuardedBy("this")
	private final ForensicsLostOfflineStorageVirtualTable storage;

	public ForensicsLostOfflineStorageQueue(ForensicsLostOfflineStorageVirtualTable storage) {
		this.storage = storage;
	}

	synchronized void add(Long id, LostDeviceEventReport report) throws IOException {
		ForensicsLostOfflineStorageRecord record = ForensicsLocalStorageAdapter.toForensicsLostOfflineStorageRecord(report);
		storage.putRecord(id, record);
	}

	/**
	 * Returns the entry the iterator reaches first without deleting it, or an empty Optional when
	 * the table holds nothing. The iterator is closed by try-with-resources on every path.
	 */
	synchronized Optional<DataIngestServiceLostReport> peek() throws IOException {
		try (RangeBoundedEntryIterator<Long, ForensicsLostOfflineStorageRecord> iter = storage.iterator()) {
			iter.seekToFirst();
			if (!iter.valid()) {
				return Optional.empty();
			}

			long key = iter.key();
			ForensicsLostOfflineStorageRecord record = iter.value();
			return Optional.ofNullable(ForensicsLocalStorageAdapter.toLostReport(key, record));
		}
	}

	synchronized void remove(long id) throws IOException {
		storage.removeRecord(id);
	}

	/**
	 * Deletes entries one at a time. next() sits in finally, so the iterator advances after each
	 * removal. An IOException still ends the loop, and the iterator is closed.
	 */
	synchronized void clear() throws IOException {
		try (RangeBoundedEntryIterator<Long, ForensicsLostOfflineStorageRecord> iter = storage.iterator()) {
			iter.seekToFirst();
			while(iter.valid()) {
				try {
					Long key = iter.entry().getKey();
					storage.removeRecord(key);
				} finally {
					iter.next();
				}
			}
		}
	}
}
