package com.renrilin.engine.v3.forensics.localstorage.leveldb;

import com.renrilin.engine.v3.fileactivity.FileActivityEvent;
import com.renrilin.engine.v3.fileactivity.FileActivityEventType;
import com.renrilin.engine.v3.forensics.ForensicsEvent;
import com.renrilin.engine.v3.forensics.ForensicsFileActivityEvent;
import com.renrilin.engine.v3.localstorage.LocalStorageResult;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.protos.client.forensics.ForensicsLocalStorage.ForensicsFileActivityRecord;
import com.renrilin.utils.properties.LongProperty;
import com.renrilin.utils.properties.Property;
import com.renrilin.utils.properties.PropertyContainer;
import com.renrilin.utils.properties.PropertyDescription;
import com.google.protobuf.InvalidProtocolBufferException;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Supplier;

import net.jcip.annotations.GuardedBy;

/**
 * Holds file activity in two tables on one store: a future table that receives new events and a
 * current table that is drained. Each table has an in-memory cache of MODIFIED events per path.
 * Methods that take both locks take futureQueueLock first; any new method must keep that order to
 * avoid deadlock.
 */
public class ForensicsFileActivityQueue {
    private static final Logger log = LoggerFactory.getLogger(ForensicsFileActivityQueue.class, "V3E::");

    @PropertyContainer
    public static class Config {
        /**
         * Max number of files whose MODIFIED events are held in memory.
         */
        @Property(
                name = "v3.forensics.memcache.modevent.numfiles",
                defaultValue = "1000",
                requiresRestart = true)
        @PropertyDescription("Regarding file MODIFIED events happening in succession, the max number of files to "
                + "retain in memory.")
        public static LongProperty MAX_TRACKED_FILES = LongProperty.create();
    }

    @GuardedBy("futureQueueLock")
    private ForensicsFileActivityVirtualTable futureQueue;

    @GuardedBy("futureQueueLock")
    private HashMap<String, ForensicsEvent> futureQueueCache = new HashMap<>();

    private ReentrantLock futureQueueLock = new ReentrantLock();

    @GuardedBy("currentQueueLock")
    private ForensicsFileActivityVirtualTable currentQueue;

    @GuardedBy("currentQueueLock")
    private HashMap<String, ForensicsEvent> currentQueueCache = new HashMap<>();

    private ReentrantLock currentQueueLock = new ReentrantLock();

    public ForensicsFileActivityQueue(ForensicsFileActivityVirtualTable currentQueue,
                                      ForensicsFileActivityVirtualTable futureQueue) {
        this.currentQueue = currentQueue;
        this.futureQueue = futureQueue;
    }

    /**
     * Deletes all records from the future and current record sets.
     *
     * @throws IOException if a record cannot be removed
     */
    void clear() throws IOException {
        futureQueueLock.lock();
        currentQueueLock.lock();
        try {
            clearQueue(futureQueue);
            clearQueue(currentQueue);
            futureQueueCache.clear();
            currentQueueCache.clear();
        } finally {
            currentQueueLock.unlock();
            futureQueueLock.unlock();
        }
    }

    /**
     * Takes new {@link ForensicsEvent} provided as parameter and merges its data with any previous events that have
     * occurred for the given file.
     * The resulting {@link ForensicsFileActivityEvent} is persisted to LevelDB.
     *
     * @param fileActivityEvent      : The event detected by the file watcher.
     * @param incomingForensicsEvent : The forensics event generated for the file activity.
     */
    void offerFuture(FileActivityEvent fileActivityEvent, ForensicsEvent incomingForensicsEvent)
            throws IOException {
        futureQueueLock.lock();
        try {
            String path = fileActivityEvent.getFilePath();
            boolean incomingIsModifiedEvent = incomingForensicsEvent.getEventType()
                                                                    .equals(FileActivityEventType.MODIFIED);

            // Only the first MODIFIED event for a path writes a record. Later ones for the same
            // path are counted in futureQueueCache only, until a flush or a non-modify event
            // persists them.
            if (incomingIsModifiedEvent) {
                // If we've already seen this modified from this session, increment its count and we're done.
                // We'll aggregate the count for a path to be a single event.
                ForensicsEvent previousEvent = futureQueueCache.put(path, incomingForensicsEvent);
                if (previousEvent != null) {
                    // The incoming event replaces the old one in the cache, so it takes over the
                    // old count. Example: cached count 3 plus incoming count 1 leaves count 4 in
                    // the cache.
                    incomingForensicsEvent.addAndGetCount(previousEvent.getCount());
                    return;
                } else {
                    // If this is the first time we see it, we'll track it. However if we're tracking too many
                    // transient modified events, flush them into leveldb.
                    LocalStorageResult<ForensicsFileActivityEvent> dbResult =
                            getFileActivityEventFromFutureQueue(path);
                    List<ForensicsEvent> fevents = dbResult.isPresent() ?
                            dbResult.get().getFileEvents() : Collections.EMPTY_LIST;

                    ForensicsFileActivityEvent updatedEvent =
                            new ForensicsFileActivityEvent(fileActivityEvent,
                                    fevents,
                                    Optional.empty(),
                                    incomingForensicsEvent);

                    ForensicsFileActivityRecord record =
                            ForensicsLocalStorageAdapter.toForensicsFileActivityRecord(updatedEvent);

                    futureQueue.putRecord(path, record);

                    // If too many modified events are being tracked in memory, move them into leveldb
                    if (futureQueueCache.size() > Config.MAX_TRACKED_FILES.getValueAsPrimitive()) {
                        // The lock is reentrant, so flushFutureWriteEvents can take
                        // futureQueueLock again while this method holds it.
                        flushFutureWriteEvents(futureQueue, futureQueueCache);
                    }
                }
            } else {
                // Non-modify event
                // If the non-modify event is for a path that is being tracked due to transient modifications,
                // remove it from tracking, since we are now establishing an associated non-modify activity.
                ForensicsEvent previousEvent = futureQueueCache.remove(path);
                LocalStorageResult<ForensicsFileActivityEvent> dbResult = getFileActivityEventFromFutureQueue(path);
                List<ForensicsEvent> fevents = dbResult.isPresent()
                                               ? dbResult.get().getFileEvents()
                                               : Collections.EMPTY_LIST;

                ForensicsFileActivityEvent updatedEvent =
                        new ForensicsFileActivityEvent(fileActivityEvent,
                                fevents,
                                Optional.ofNullable(previousEvent),
                                incomingForensicsEvent);

                ForensicsFileActivityRecord record =
                        ForensicsLocalStorageAdapter.toForensicsFileActivityRecord(updatedEvent);
                futureQueue.putRecord(path, record);
            }
        } finally {
            futureQueueLock.unlock();
        }
    }

    /**
     * Called when the forensics queue is once again ready to start copying files from the future to current
     * log in prep for session processing
     *
     * @return true if future and current queue essentially flipped.  False if there were entries in the current queue
     * and no replacement took place.  This implies that the present current queue should be processed until complete.
     */
    boolean flipQueues(Supplier<Boolean> doToggleQueues) {
        futureQueueLock.lock();
        currentQueueLock.lock();
        try {
            // The tables swap only when the current table has no records. Otherwise the current
            // table is still being processed. If its size cannot be read, nothing is swapped.
            try {
                if (currentQueue.size() > 0L) {
                    log.debug("flipQueues called but current queue is not empty.  Reprocess current queue.");
                    return false;
                }
            } catch (IOException e) {
                log.warn("Unable to determine current queue size", e);
                return false;
            }

            if (currentQueueCache.size() > 0) {
                log.warn("flipQueues called with empty current queue, but non-empty cache, {} entries will be cleared from cache.",
                        currentQueueCache.size());
            }

            // Toggle the future and current queue objects
            ForensicsFileActivityVirtualTable formerCurrentQueue = currentQueue;
            currentQueue = futureQueue;
            futureQueue = formerCurrentQueue;

            // Toggle the future and current cache objects
            HashMap<String, ForensicsEvent> formerCurrentCache = currentQueueCache;
            currentQueueCache = futureQueueCache;
            futureQueueCache = formerCurrentCache;
            // Entries left in the former current cache are stale, so they are dropped here rather
            // than carried into the future cache.
            futureQueueCache.clear();

            // The supplier runs while both locks are held and after the in-memory swap, so it sees
            // the new current/future assignment.
            boolean toggleQueuesSuccessful = doToggleQueues.get();
            if (!toggleQueuesSuccessful) {
                log.warn("Unable to persist toggled queue state");
                return false;
            }

            return true;
        } finally {
            currentQueueLock.unlock();
            futureQueueLock.unlock();
        }
    }

    // Returns the first entry of the current queue, or a FinishedForensicsFileActivityEvent if it is empty.
    ForensicsFileActivityEvent peek() throws IOException {
        currentQueueLock.lock();
        try {
            try (ForensicsFileActivityVirtualTable.ForensicsFileActivityIterator iter = currentQueue.iterator()) {
                iter.seekToFirst();
                if (iter.valid()) {
                    String path = iter.key();
                    ForensicsFileActivityRecord record = iter.value();
                    Optional<ForensicsEvent> memCachedWriteEvent = Optional.ofNullable(currentQueueCache.get(path));
                    return ForensicsLocalStorageAdapter.toForensicsFileActivityEvent(path, record, memCachedWriteEvent);
                } else {
                    return new FinishedForensicsFileActivityEvent();
                }
            }
        } finally {
            currentQueueLock.unlock();
        }
    }

    /**
     * Removing the record and the cache entry together keeps peek from merging a cached event into
     * a later record for the same path.
     */
    void removeEntry(String path) throws InvalidProtocolBufferException, IOException {
        currentQueueLock.lock();
        try {
            currentQueue.removeRecord(path);
            currentQueueCache.remove(path);
        } finally {
            currentQueueLock.unlock();
        }
    }

    /**
     * If the future queue has an entry for the given path, return it.
     * Else return an empty result.
     */
    LocalStorageResult<ForensicsFileActivityEvent> getFileActivityEventFromFutureQueue(String path)
            throws InvalidProtocolBufferException, IOException {
        futureQueueLock.lock();
        try {
            ForensicsFileActivityRecord record = futureQueue.getRecord(path);
            return record == null ? LocalStorageResult.empty()
                                  : LocalStorageResult
                                          .of(ForensicsLocalStorageAdapter
                                                  .toForensicsFileActivityEvent(path, record, Optional.empty()));
        } finally {
            futureQueueLock.unlock();
        }
    }

    LocalStorageResult<ForensicsFileActivityEvent> getFileActivityEventFromCurrentQueue(String path)
            throws InvalidProtocolBufferException, IOException {
        currentQueueLock.lock();
        try {
            ForensicsFileActivityRecord record = currentQueue.getRecord(path);
            return record == null
                   ? LocalStorageResult.empty()
                   : LocalStorageResult
                           .of(ForensicsLocalStorageAdapter
                                   .toForensicsFileActivityEvent(path, record, Optional.empty()));
        } finally {
            currentQueueLock.unlock();
        }
    }

    /**
     * Callers hold both locks. Advancing in finally moves the iterator past each entry, but an
     * exception from removeRecord still ends the loop and propagates.
     */
    private void clearQueue(ForensicsFileActivityVirtualTable queue) throws IOException {
        try (ForensicsFileActivityVirtualTable.ForensicsFileActivityIterator iter = queue.iterator()) {
            iter.seekToFirst();
            while (iter.valid()) {
                try {
                    String path = iter.entry().getKey();
                    queue.removeRecord(path);
                } finally {
                    iter.next();
                }
            }
        }
    }

    /**
     * In the case where too many files have transient MODIFIED events, they are aggregated into memory.
     * Here, we take them and persist them to the future queue in LevelDb, before clearing them from memory.
     *
     * @param futureQueue : the future virtual database.
     * @param futureQueueCache : cache to persist.
     */
    void flushFutureWriteEvents(ForensicsFileActivityVirtualTable futureQueue,
                                HashMap<String, ForensicsEvent> futureQueueCache) {
        futureQueueLock.lock();
        try {
            Iterator<Map.Entry<String, ForensicsEvent>> it = futureQueueCache.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<String, ForensicsEvent> entry = it.next();
                String path = entry.getKey();
                ForensicsEvent eventToPersist = entry.getValue();
                try {
                    LocalStorageResult<ForensicsFileActivityEvent> dbResult =
                            getFileActivityEventFromFutureQueue(path);
                    if (dbResult.isError()) {
                        log.warn("Unable to read ForensicsFileActivityEvent from future queue for path={}, " +
                                        "errorCode={}",
                                path, dbResult.getErrorCode());
                        continue;
                    }

                    ForensicsFileActivityEvent updatedEvent =
                            new ForensicsFileActivityEvent(dbResult.get(), eventToPersist);
                    ForensicsFileActivityRecord
                            record = ForensicsLocalStorageAdapter.toForensicsFileActivityRecord(updatedEvent);
                    futureQueue.putRecord(path, record);
                } catch (IOException e) {
                    log.warn(
                            "Unable to persist file modified event to local storage, path={} event={}", e, path,
                            eventToPersist);
                } finally {
                    it.remove();
                }
            }
        } finally {
            futureQueueLock.unlock();
        }
    }

    /**
     * Sentinel returned by peek when the current table is empty: null path and type, -1 values, no
     * events.
     */
    public static class FinishedForensicsFileActivityEvent extends ForensicsFileActivityEvent {
        public FinishedForensicsFileActivityEvent() {
            super(null, null, -1, -1, new LinkedList<>(), Optional.empty());
        }
    }
}
