/*
 * Keeps two queues of file activity records for one backup session, "current" and "future". Each
 * queue is held twice: as records in a BackupSessionFileActivityVirtualTable keyed by path, and as
 * an in-memory KeyedPriorityQueue of items built from path, length, last-modified time and a
 * directory check. Every method that changes entries updates a table and its matching priority
 * queue together, and the priority queues are rebuilt from the tables at construction. Draining
 * reads the current queue through peek, which sets isDraining, and removeEntry, which requires it;
 * an entry modified after the processed version moves to future. flipOrFlushQueues then swaps the
 * queues when current is empty, or otherwise moves all future entries into current.
 */
package com.renrilin.engine.v3.localstorage.leveldb;

import com.renrilin.archive.Archive42File;
import com.renrilin.engine.v3.datasession.BackupSessionId;
import com.renrilin.engine.v3.fileactivity.FileActivityEvent;
import com.renrilin.io.FileUtilityService;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.protos.client.V3LocalStorage;
import com.renrilin.utils.KeyedPriorityQueue;
import com.google.protobuf.InvalidProtocolBufferException;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;

/**
 * Priority queue for file activity events.
 *
 * The primary benefits are:
 *
 *    1) Priority queue in memory.
 *    2) Queue files on disk to minimize memory usage.
 *    3) Efficiency in draining events that come later in the queue.
 * 
 * 
 */
public class BackupSessionFileActivityQueue {

    /**
     * Not final, because flipQueues swaps this reference with futureQueue.
     */
    private BackupSessionFileActivityVirtualTable currentQueue;
    /**
     * In-memory mirror of currentQueue, keyed by path. Sizes, ordering and presence checks are all
     * answered from it rather than from the table.
     */
    private KeyedPriorityQueue<FileActivityQueuePriorityItem> currentPriorityQueue;

    private BackupSessionFileActivityVirtualTable futureQueue;
    private KeyedPriorityQueue<FileActivityQueuePriorityItem> futurePriorityQueue;

    private final FileUtilityService fileUtilityService;

    private static final Logger log = LoggerFactory.getLogger(BackupSessionFileActivityQueue.class, "V3E::");
    /**
     * Volatile because isDraining() and setDraining() read and write it without holding the object
     * lock.
     */
    private volatile boolean isDraining = false;

    public BackupSessionFileActivityQueue(BackupSessionFileActivityVirtualTable currentQueue,
            BackupSessionFileActivityVirtualTable futureQueue) {
        this(currentQueue, futureQueue, new FileUtilityService());
    }

    public BackupSessionFileActivityQueue(BackupSessionFileActivityVirtualTable currentQueue,
            BackupSessionFileActivityVirtualTable futureQueue, FileUtilityService fileUtilityService) {
        this.currentQueue = currentQueue;
        this.futureQueue = futureQueue;
        this.fileUtilityService = fileUtilityService;

        // Build the in-memory priority queues from the records already stored.
        this.currentPriorityQueue = generatePriorityQueueFromQueue(this.currentQueue);
        // Each table is read in full, so construction costs one pass over both stored queues plus
        // a directory check per entry.
        this.futurePriorityQueue = generatePriorityQueueFromQueue(this.futureQueue);
    }

    private KeyedPriorityQueue<FileActivityQueuePriorityItem> generatePriorityQueueFromQueue(
            BackupSessionFileActivityVirtualTable queue) {
        KeyedPriorityQueue<FileActivityQueuePriorityItem> priorityQueue = new KeyedPriorityQueue<FileActivityQueuePriorityItem>();

        // Try-with-resources closes the store iterator even when reading fails.
        try (BackupSessionFileActivityVirtualTable.BackupSessionFileActivityIterator iter = queue.iterator()) {
            iter.seekToFirst();
            while (iter.valid()) {
                try {
                    Map.Entry<String, V3LocalStorage.FileActivityRecord> entry = iter.entry();
                    priorityQueue.offer(priorityQueueItemOf(entry.getKey(), entry.getValue()));
                } finally {
                    // next() sits in finally so the cursor advances after each entry. An
                    // IOException still leaves the loop and reaches the catch below.
                    iter.next();
                }
            }
        } catch (IOException e) {
            // A read failure is only logged: the priority queue keeps the items offered before the
            // failure, and construction continues.
            log.warn("Unable to read queue to populate priority queue. queue={}.", queue, e);
        }

        return priorityQueue;
    }

    /**
     * Removes all items from the queue and in memory priority queue.
     *
     * @throws IOException
     */
    synchronized void clear() throws IOException {
        // Both queues are emptied, future first, each through clearQueue.
        clearQueue(futurePriorityQueue, futureQueue);
        clearQueue(currentPriorityQueue, currentQueue);
    }

    private void clearQueue(KeyedPriorityQueue<FileActivityQueuePriorityItem> priorityQueue,
            BackupSessionFileActivityVirtualTable queue) throws IOException {
        // currentPriorityQueue and futurePriorityQueue will be kept in sync with currentQueue and futureQueue
        // therefore maintaining the same content in both K/V store and Priority Queue.
        while (priorityQueue.size() > 0) {
            FileActivityQueuePriorityItem removed = priorityQueue.poll();
            queue.removeRecord(removed.getPath());
        }
    }

    /**
     * Insert an event into the queue.
     */
    synchronized void offer(FileActivityEvent event) throws InvalidProtocolBufferException, IOException {
        String path = event.getFilePath();
        // LocalStorageAdapter converts the event into the stored protobuf form. The path is kept
        // separately because it becomes the table key.
        V3LocalStorage.FileActivityRecord record = LocalStorageAdapter.toFileActivityRecord(event);
        addEventToCurrent(path, record);
    }

    /**
     * Insert an event into the queue and marks it to be processed after a flip.
     */
    synchronized void offerFuture(FileActivityEvent event) throws InvalidProtocolBufferException, IOException {
        String path = event.getFilePath();
        V3LocalStorage.FileActivityRecord record = LocalStorageAdapter.toFileActivityRecord(event);
        addEventToFuture(path, record);
    }

    private void addEventToCurrent(String path, V3LocalStorage.FileActivityRecord record) throws IOException {
        // The table is written before the priority queue, so if putRecord throws, the in-memory
        // queue is left unchanged.
        currentQueue.putRecord(path, record);
        currentPriorityQueue.add(priorityQueueItemOf(path, record));
    }

    private void addEventToFuture(String path, V3LocalStorage.FileActivityRecord record) throws IOException {
        futureQueue.putRecord(path, record);
        futurePriorityQueue.add(priorityQueueItemOf(path, record));
    }

    private FileActivityQueuePriorityItem priorityQueueItemOf(String path, V3LocalStorage.FileActivityRecord record) {
        // The directory flag comes from the file system at the time the item is built, not from
        // the stored record. Ordering between items is decided by FileActivityQueuePriorityItem.
        FileActivityQueuePriorityItem queueItem = new FileActivityQueuePriorityItem(path, record.getLength(),
            record.getLastMod(), fileUtilityService.isDirectory(new File(path)));
        return queueItem;
    }

    private void startDrainingIfNeeded() {
        // Only ever sets the flag; clearing it is left to stopDraining or setDraining.
        if (!isDraining) {
            isDraining = true;
        }
    }

    private void stopDraining() {
        // Guards the rule that draining ends only once the current queue is empty. peek calls this
        // only after finding no head item.
        if (currentPriorityQueue.size() != 0) {
            throw new RuntimeException("Should not stop draining while current queue contains entries.");
        }

        isDraining = false;
    }

    synchronized boolean flipOrFlushQueues() throws IOException {
        // Emptiness is judged from the current table, not its priority queue. For example, an
        // empty current with 3 future entries is swapped and returns true. With 2 current and 3
        // future entries, all 3 move into current and the method returns false.
        if (currentQueue.isEmpty()) {
            flipQueues();
            return true;
        } else {
            // The current queue still has entries, so move the future entries into it instead of flipping.
            flushFutureToCurrent();
            return false;
        }
    }

    private void flipQueues() {
        // The emptied old current table becomes the new future table, so no records are copied.
        BackupSessionFileActivityVirtualTable temp = currentQueue;
        currentQueue = futureQueue;
        futureQueue = temp;

        // toggle priority queue processing with the swap also
        KeyedPriorityQueue<FileActivityQueuePriorityItem> tempPriorityQueue = currentPriorityQueue;
        // The priority queues are swapped together with the tables, keeping each table paired with
        // its own mirror.
        currentPriorityQueue = futurePriorityQueue;
        futurePriorityQueue = tempPriorityQueue;
    }

    synchronized void flushFutureToCurrent() throws IOException {
        while (futurePriorityQueue.size() > 0) {
            // Items leave in priority order. Each record is read from the future table before
            // being deleted there, then written into current.
            FileActivityQueuePriorityItem removed = futurePriorityQueue.poll();
            V3LocalStorage.FileActivityRecord record = futureQueue.getRecord(removed.getKey());
            futureQueue.removeRecord(removed.getKey());
            addEventToCurrent(removed.getPath(), record);
        }
    }

    /**
     * Returns the head of the current queue, or a {@link FinishedFilesEvent} when it is empty.
     *
     * @throws IOException
     */
    synchronized FileActivityEvent peek() throws IOException {
        // Marks draining before looking at the head; removeEntry refuses to run until this has
        // happened.
        startDrainingIfNeeded();

        FileActivityQueuePriorityItem item = currentPriorityQueue.peek();

        // An empty current queue ends draining and returns a FinishedFilesEvent, so callers test
        // for that type instead of for null.
        if (null == item) {
            stopDraining();
            return new FinishedFilesEvent();
        }

        // peek leaves the entry in place; it is only taken out through removeEntry.
        V3LocalStorage.FileActivityRecord record = currentQueue.getRecord(item.getPath());
        return LocalStorageAdapter.toFileActivityEvent(item.getPath(), record);
    }

    /**
     * Returns just the number of events in the "current" queue
     */
    synchronized long currentQueueSize() {
        // Counts come from the priority queues, which are kept equal in content to the tables.
        return this.currentPriorityQueue.size();
    }

    /**
     * Returns the combined size of current and future queue entries.
     */
    synchronized long combinedQueueSize() {
        return futurePriorityQueue.size() + currentPriorityQueue.size();
    }

    /**
     * Removes the key from the queue.
     */
    synchronized void removeEntry(String path, long lastModToRemove)
            throws InvalidProtocolBufferException, IOException {
        // Ensure we are only called when draining begins
        if (!isDraining) {
            // removeEntry is only valid after peek has started draining, or after
            // setDraining(true).
            throw new RuntimeException("Invalid call to remove FileActivityEntry. Must be draining");
        }

        // A path that is not in the current queue is ignored without error.
        FileActivityQueuePriorityItem item = this.currentPriorityQueue.get(path);
        if (null == item) {
            // nothing to do
            return;
        }

        // the entry changed after the processed version, so keep it in the future queue
        if (item.getLastModified() > lastModToRemove) {
            // The record is read here, before removeRecord below deletes it from the current
            // table.
            V3LocalStorage.FileActivityRecord record = currentQueue.getRecord(path);
            addEventToFuture(path, record);
        }

        currentQueue.removeRecord(path);
        currentPriorityQueue.remove(path);
    }

    synchronized void removeEntryFromFuture(String path) throws InvalidProtocolBufferException, IOException {
        // Unlike removeEntry, this needs no draining state and quietly affects nothing if the path
        // is absent from the priority queue.
        futureQueue.removeRecord(path);
        futurePriorityQueue.remove(path);
    }

    synchronized FileActivityEvent getFileActivityEventFromCurrentQueue(String path)
            throws InvalidProtocolBufferException, IOException {
        V3LocalStorage.FileActivityRecord record = currentQueue.getRecord(path);
        // Returns null when the path has no record in the current table.
        return null == record ? null : LocalStorageAdapter.toFileActivityEvent(path, record);
    }

    public void dump(BackupSessionId backupSessionId, File dumpDir, Archive42File.DumpLevel dumpLevel)
            throws IOException {
        // Example: plan uid 7 and destination guid 5 produce "7_5_fileactivity_current.csv" and
        // "7_5_fileactivity_future.csv".
        final String current =
            String.format("%s_%s_fileactivity_current%s", backupSessionId.getPlanUid(),
                backupSessionId.getDestinationGuid(), ".csv");
        final String future =
            String.format("%s_%s_fileactivity_future%s", backupSessionId.getPlanUid(),
                backupSessionId.getDestinationGuid(), ".csv");

        // dump is not synchronized, so it writes whichever tables are current and future at the
        // moment the fields are read.
        dumpToFile(currentQueue, new File(dumpDir, current));
        dumpToFile(futureQueue, new File(dumpDir, future));
    }

    private static void dumpToFile(BackupSessionFileActivityVirtualTable dumpable, File outputFile) throws IOException {
        // Closing the buffered stream flushes the CSV to the file even if dumping throws.
        try (OutputStream out = new BufferedOutputStream(new FileOutputStream(outputFile))) {
            dumpable.dump(out);
        }
    }

    synchronized FileActivityEvent getFileActivityEventFromFutureQueue(String path)
            throws InvalidProtocolBufferException, IOException {
        V3LocalStorage.FileActivityRecord record = futureQueue.getRecord(path);
        return null == record ? null : LocalStorageAdapter.toFileActivityEvent(path, record);
    }

    public static class FinishedFilesEvent extends FileActivityEvent {
        public FinishedFilesEvent() {
            // Sentinel event: null path and type, and lengths of -1; it carries no file data.
            super(null, null, -1L, -1L);
        }
    }

    /**
     * Unsynchronized read; the volatile field makes the latest write visible.
     */
    boolean isDraining() {
        return isDraining;
    }

    public void setDraining(boolean isDraining) {
        // Sets the flag directly, without the empty-queue check that stopDraining applies.
        this.isDraining = isDraining;
    }

    public BackupSessionFileActivityVirtualTable getCurrentQueue() {
        // Returns the table that is current at call time; after a flip, the same object becomes
        // the future table.
        return currentQueue;
    }

    public BackupSessionFileActivityVirtualTable getFutureQueue() {
        return futureQueue;
    }

}
