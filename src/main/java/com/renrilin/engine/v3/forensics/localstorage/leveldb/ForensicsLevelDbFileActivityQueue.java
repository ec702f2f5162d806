/*
 * Wraps a two-part file-activity queue behind the forensics queue interface. The two parts are a
 * current table and a future table, both stored in the shared metadata key-value store under
 * prefixes taken from the forensics table mapping. init reads that mapping and builds the queue,
 * and enqueue, remove, peek, flip and clear all go through it, so init or initWithSuppliedQueue
 * must run first. I/O failures in enqueue, remove, peek and clear are logged and returned as false
 * or an error result rather than thrown. flipQueues gives the queue a callback that toggles the
 * stored mapping, and dump rebuilds both tables from the mapping without touching the live queue.
 */
package com.renrilin.engine.v3.forensics.localstorage.leveldb;

import com.renrilin.archive.Archive42File;
import com.renrilin.engine.v3.fileactivity.FileActivityEvent;
import com.renrilin.engine.v3.forensics.ForensicsEvent;
import com.renrilin.engine.v3.forensics.ForensicsFileActivityEvent;
import com.renrilin.engine.v3.forensics.localstorage.IForensicsData;
import com.renrilin.engine.v3.forensics.localstorage.IForensicsFileActivityQueue;
import com.renrilin.engine.v3.localstorage.LocalStorageResult;
import com.renrilin.engine.v3.localstorage.leveldb.FileActivityQueueTableMapping;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.function.Supplier;

public class ForensicsLevelDbFileActivityQueue implements IForensicsFileActivityQueue {

    private static final Logger log = LoggerFactory.getLogger(ForensicsLevelDbFileActivityQueue.class,
            "V3E::");

    /**
     * Supplies the metadata store that both virtual tables read and write.
     */
    private final ForensicsLevelDbLocalStorage db;
    /**
     * Holds the table mapping that decides which prefix is the current queue and which is the
     * future one.
     */
    private final IForensicsData forensicsData;

    /**
     * Null until init or initWithSuppliedQueue runs; any queue operation before that throws
     * NullPointerException.
     */
    private ForensicsFileActivityQueue queue;

    public ForensicsLevelDbFileActivityQueue(final ForensicsLevelDbLocalStorage db, final IForensicsData forensicsData) {
        this.db = db;
        this.forensicsData = forensicsData;
    }

    @Override
    public void init() throws IOException {
        // Runs before the mapping read so the backing forensics data is present when the mapping
        // is requested.
        forensicsData.ensureExists();

        LocalStorageResult<FileActivityQueueTableMapping> currentState = forensicsData.getQueueTableMapping();
        // A failed mapping read aborts init with an IOException carrying the error code, and the
        // queue field is left as it was.
        if (currentState.isError()) throw new IOException("Unable to get the current table mapping: " + currentState.getErrorCode());

        // Both tables live in one store and differ only by prefix, so toggling the mapping swaps
        // which stored records count as current and which as future.
        var currentQueue = new ForensicsFileActivityVirtualTable(db.getMetadataLevelDb(), currentState.get().toCurrentQueueTablePrefix());
        var futureQueue = new ForensicsFileActivityVirtualTable(db.getMetadataLevelDb(), currentState.get().toFutureQueueTablePrefix());
        queue = new ForensicsFileActivityQueue(currentQueue, futureQueue);
    }

    /**
     * Package-private hook that skips the mapping lookup and installs a prebuilt queue instead.
     */
    void initWithSuppliedQueue(final ForensicsFileActivityQueue queue) {
        this.queue = queue;
    }

    @Override
    public boolean enqueueFileEventForFuture(final FileActivityEvent event, final ForensicsEvent forensicsEvent) {
        try {
            queue.offerFuture(event, forensicsEvent);
            // The trace is logged only after offerFuture returns, so it records only writes that
            // did not throw.
            log.trace("Enqueuing future fileActivityEvent={} forensicsEvent={}", event, forensicsEvent);
            return true;
        } catch (IOException e) {
            log.warn(e);
            return false;
        }
    }

    @Override
    public boolean removeEvent(final ForensicsFileActivityEvent event) {
        try {
            log.trace("Removing fileActivityEvent={}", event);
            // Removal is keyed by the event's file path alone, not by the whole event.
            queue.removeEntry(event.getFilePath());
            return true;
        } catch (IOException e) {
            log.warn(e);
            return false;
        }
    }

    @Override
    public LocalStorageResult<ForensicsFileActivityEvent> getNextFileEvent() {
        try {
            log.trace("Getting next fileActivityEvent.");
            ForensicsFileActivityEvent event = queue.peek();
            return LocalStorageResult.of(event);
        } catch (IOException e) {
            log.warn(e);
            // An IOException from peek becomes a FILE_ACTIVITY_IO_ERROR result instead of
            // propagating to the caller.
            return LocalStorageResult.error(LocalStorageResult.LocalStorageErrorCode.FILE_ACTIVITY_IO_ERROR);
        }
    }

    @Override
    public void flipQueues() {
        log.trace("Flipping forensics current & future queues.");
        // The lambda defers the persisted mapping toggle to the queue, which decides when to
        // invoke it; the toggle's boolean reaches the queue through the Supplier.
        Supplier<Boolean> doToggleQueues = () -> forensicsData.toggleQueueTableMapping();
        queue.flipQueues(doToggleQueues);
    }

    @Override
    public void dump(File dumpDir, final Archive42File.DumpLevel dumpLevel) throws IOException {
        // Repeats the lookup from init instead of using the queue field, so dumping works even
        // before init and reflects the mapping stored at dump time.
        forensicsData.ensureExists();

        LocalStorageResult<FileActivityQueueTableMapping> currentState = forensicsData.getQueueTableMapping();
        if (currentState.isError()) throw new IOException("Unable to get the current table mapping: " + currentState.getErrorCode());

        var currentQueue = new ForensicsFileActivityVirtualTable(db.getMetadataLevelDb(), currentState.get().toCurrentQueueTablePrefix());
        var futureQueue = new ForensicsFileActivityVirtualTable(db.getMetadataLevelDb(), currentState.get().toFutureQueueTablePrefix());
        dumpToFile(currentQueue, new File(dumpDir, "forensics_fileactivity_current.csv"));
        dumpToFile(futureQueue, new File(dumpDir, "forensics_fileactivity_future.csv"));
    }

    private static void dumpToFile(ForensicsFileActivityVirtualTable dumpable, File outputFile) throws IOException {
        // try-with-resources closes and flushes the buffered stream even when the table dump
        // throws.
        try (OutputStream out = new BufferedOutputStream(new FileOutputStream(outputFile))) {
            dumpable.dump(out);
        }
    }

    @Override
    public boolean clearForensicsData() {
        try {
            // The queue is cleared before the forensics data; if queue.clear throws,
            // forensicsData.clear is skipped and false is returned.
            queue.clear();
            forensicsData.clear();
            return true;
        } catch (IOException e) {
            log.warn(e);
            return false;
        }
    }
}
