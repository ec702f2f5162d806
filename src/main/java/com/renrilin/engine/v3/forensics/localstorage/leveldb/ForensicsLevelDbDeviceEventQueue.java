/*
 * Adapts a ForensicsDeviceEventQueue, backed by a ForensicsDeviceEventVirtualTable in the metadata
 * LevelDB, to the IForensicsDeviceEventQueue interface. Every method except dump needs the queue
 * set first by init or initWithSuppliedQueue. IO failures are logged and returned as false or as
 * an error result instead of being thrown.
 */
package com.renrilin.engine.v3.forensics.localstorage.leveldb;

import com.renrilin.engine.v3.forensics.DeviceEventRecord;
import com.renrilin.engine.v3.forensics.localstorage.IForensicsDeviceEventQueue;
import com.renrilin.engine.v3.localstorage.LocalStorageResult;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class ForensicsLevelDbDeviceEventQueue implements IForensicsDeviceEventQueue {
    private static final Logger log = LoggerFactory.getLogger(ForensicsLevelDbOfflineStorageQueue.class, "V3E::");

    private final ForensicsLevelDbLocalStorage db;
    private ForensicsDeviceEventQueue queue;

    public ForensicsLevelDbDeviceEventQueue(ForensicsLevelDbLocalStorage levelDbLocalStorage) {
        db = levelDbLocalStorage;
    }

    @Override
    public void init() throws IOException {
        ForensicsDeviceEventVirtualTable storage = new ForensicsDeviceEventVirtualTable(db.getMetadataLevelDb());
        queue = new ForensicsDeviceEventQueue(storage);
    }

    /**
     * Installs a ready-made queue without creating any storage, so the metadata LevelDB is not
     * touched.
     */
    void initWithSuppliedQueue(ForensicsDeviceEventQueue forensicsDeviceEventQueue) {
        queue = forensicsDeviceEventQueue;
    }

    @Override
    public boolean addEvent(DeviceEventRecord report) {
        try {
            queue.add(report);
            log.trace("Persisting DeviceEventRecord={}", report);
            return true;
        } catch (IOException | NullPointerException e) {
            log.warn(e);
            return false;
        }
    }

    @Override
    public LocalStorageResult<DeviceEventRecord> getNextEvent() {
        try {
            log.trace("Getting next DeviceEventRecord.");
            DeviceEventRecord record = queue.peek();
            return LocalStorageResult.of(record);
        } catch (IOException e) {
            log.warn(e);
            // A read failure becomes a DEVICE_EVENT_IO_ERROR result, so callers have to check for
            // an error before using the value.
            return LocalStorageResult.error(LocalStorageResult.LocalStorageErrorCode.DEVICE_EVENT_IO_ERROR);
        }
    }

    @Override
    public boolean removeEvent(DeviceEventRecord report) {
        try {
            log.trace("Removing DeviceEventRecord={}", report);
            // Only the event id is used to find the entry to delete.
            queue.remove(report.getEventId());
            return true;
        } catch (IOException e) {
            log.warn(e);
            return false;
        }
    }

    @Override
    public boolean clear() {
        try {
            queue.clear();
            return true;
        } catch (IOException e) {
            log.warn(e);
            return false;
        }
    }

    @Override
    public void dump(File dumpDir) throws IOException {
        // Builds its own table view over the metadata LevelDB rather than using queue, so the dump
        // works even before init.
        ForensicsDeviceEventVirtualTable storage = new ForensicsDeviceEventVirtualTable(db.getMetadataLevelDb());
        File outputFile = new File(dumpDir, "forensics_deviceEvents.csv");
        // Try-with-resources closes the buffered stream, which flushes the CSV to the file even if
        // the dump throws.
        try(OutputStream out = new BufferedOutputStream(new FileOutputStream(outputFile))) {
            storage.dump(out);
        }
    }
}
