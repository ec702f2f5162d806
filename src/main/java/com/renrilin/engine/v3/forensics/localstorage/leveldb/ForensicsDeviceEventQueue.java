/*
 * Persists device events as a queue in a ForensicsDeviceEventVirtualTable, keyed by event id. add
 * converts each event and stores it under its id, and peek returns the first entry in the table's
 * key order without removing it. The caller then removes that entry by id once it has been
 * handled, and clear deletes every entry. Each method synchronizes on the queue, but a peek
 * followed by a remove is not atomic as a pair.
 */
package com.renrilin.engine.v3.forensics.localstorage.leveldb;

import com.renrilin.archive.RangeBoundedEntryIterator;
import com.renrilin.engine.v3.forensics.DeviceEventRecord;
import com.renrilin.protos.client.forensics.ForensicsLocalStorage;
import com.renrilin.protos.client.forensics.ForensicsLocalStorage.ForensicsDeviceEventRecord;

import java.io.IOException;
import java.util.Objects;

import net.jcip.annotations.GuardedBy;

/**
 * Queue of {@link DeviceEventRecord}s backed by a {@link ForensicsDeviceEventVirtualTable}.
 */
public class ForensicsDeviceEventQueue {
    @GuardedBy("this")
    private final ForensicsDeviceEventVirtualTable storage;

    public ForensicsDeviceEventQueue(ForensicsDeviceEventVirtualTable storage) {
        this.storage = storage;
    }

    synchronized void add(DeviceEventRecord deviceEvent) throws IOException {
        ForensicsDeviceEventRecord record = ForensicsLocalStorageAdapter.toForensicsDeviceEventRecord(deviceEvent);

        // An event with a null id fails here with a NullPointerException, and adding an id that
        // already exists replaces the stored record.
        storage.putRecord(Objects.requireNonNull(deviceEvent.getEventId()), record);
    }

    synchronized DeviceEventRecord peek() throws IOException {
        try (final RangeBoundedEntryIterator<Long, ForensicsLocalStorage.ForensicsDeviceEventRecord> iter = storage.iterator()) {
            iter.seekToFirst();
            if (!iter.valid()) {
                // No events left: return a placeholder record instead of null
                return new FinishedDeviceEventRecord();
            }

            long key = iter.key();
            ForensicsDeviceEventRecord record = iter.value();
            // The key is passed along with the record so that the caller can later remove this
            // exact entry by id.
            return ForensicsLocalStorageAdapter.toDeviceEvent(key, record);
        }
    }

    synchronized void remove(long id) throws IOException {
        storage.removeRecord(id);
    }

    synchronized void clear() throws IOException {
        try (final RangeBoundedEntryIterator<Long, ForensicsLocalStorage.ForensicsDeviceEventRecord> iter = storage.iterator()) {
            iter.seekToFirst();
            while (iter.valid()) {
                try {
                    // Each key is deleted individually. next() runs in finally, so the iterator
                    // advances even if a delete fails, before the exception leaves the loop and
                    // the iterator closes.
                    final Long key = iter.entry().getKey();
                    storage.removeRecord(key);
                } finally {
                    iter.next();
                }
            }
        }
    }

    /**
     * An impl of DeviceEventRecord that exists to stand in for null. It is used by {@link #peek()} to avoid returning
     * null.
     */
    public static class FinishedDeviceEventRecord extends DeviceEventRecord {
        public FinishedDeviceEventRecord() {
            // Id 0, a fixed discriminator string and an empty payload mark the end of the queue
            // for callers of peek.
            super(0L, "FinishedDeviceEventRecord", new byte[0]);
        }
    }
}
