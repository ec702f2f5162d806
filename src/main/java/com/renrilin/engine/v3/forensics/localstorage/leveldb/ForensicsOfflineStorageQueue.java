/*
 * Persistent queue of data-ingest reports backed by ForensicsOfflineStorageVirtualTable and keyed
 * by each report's own id. add converts a report to a record, peek rebuilds the first entry
 * without removing it, and remove or clear delete entries. All of these are synchronized on the
 * queue instance. An empty queue is signalled by a FinishedDataIngestServiceReport rather than by
 * null or Optional.
 */
package com.renrilin.engine.v3.forensics.localstorage.leveldb;

import com.renrilin.archive.RangeBoundedEntryIterator;
import com.renrilin.engine.v3.forensics.DataIngestServiceReport;
import com.renrilin.protos.client.forensics.ForensicsLocalStorage.ForensicsOfflineStorageRecord;

import java.io.IOException;
import java.util.Objects;

import net.jcip.annotations.GuardedBy;

public class ForensicsOfflineStorageQueue {
	@GuardedBy("this")
	private final ForensicsOfflineStorageVirtualTable storage;

	public ForensicsOfflineStorageQueue(ForensicsOfflineStorageVirtualTable storage) {
		this.storage = storage;
	}

	synchronized void add(DataIngestServiceReport report) throws IOException {
		ForensicsOfflineStorageRecord record = ForensicsLocalStorageAdapter.toForensicsOfflineStorageRecord(report);
		// requireNonNull rejects a report whose id was never set with a NullPointerException,
		// before anything is written.
		storage.putRecord(Objects.requireNonNull(report.getReportId()), record);
	}

	/**
	 * Returns the entry the iterator reaches first, or a new FinishedDataIngestServiceReport when
	 * the table is empty, so callers check for that type instead of null.
	 */
	synchronized DataIngestServiceReport peek() throws IOException {
		try (RangeBoundedEntryIterator<Long, ForensicsOfflineStorageRecord> iter = storage.iterator()) {
			iter.seekToFirst();
			if (!iter.valid()) {
				return new FinishedDataIngestServiceReport();
			}

			long key = iter.key();
			ForensicsOfflineStorageRecord record = iter.value();
			return ForensicsLocalStorageAdapter.toReport(key, record);
		}
	}

	synchronized void remove(long id) throws IOException {
		storage.removeRecord(id);
	}

	/**
	 * Uses the same removal loop as the lost-report queue: next() in finally keeps the iterator
	 * moving after each delete.
	 */
	synchronized void clear() throws IOException {
		try (RangeBoundedEntryIterator<Long, ForensicsOfflineStorageRecord> iter = storage.iterator()) {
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

	/**
	 * Sentinel for an empty queue, with zero length, zero events and an empty byte array.
	 */
	public static class FinishedDataIngestServiceReport extends DataIngestServiceReport {
		public FinishedDataIngestServiceReport() {
			super(0, 0, "", new byte[0]);
		}
	}
}
