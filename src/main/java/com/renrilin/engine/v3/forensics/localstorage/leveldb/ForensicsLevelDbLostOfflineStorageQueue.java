/*
 * Persists lost-device event reports, each under a caller-supplied numeric id, in a virtual table
 * of the shared metadata store, and hands them back one at a time. init or initWithSuppliedQueue
 * must run before add, peek, remove or clear, because all of them go through the queue field.
 * Failures in those calls are logged and returned as false or an error result. dump builds its own
 * view of the table, so it does not need init, and it throws on failure.
 */
package com.renrilin.engine.v3.forensics.localstorage.leveldb;

import com.renrilin.engine.v3.forensics.DataIngestServiceLostReport;
import com.renrilin.engine.v3.forensics.localstorage.IForensicsLevelDbLostOfflineStorageQueue;
import com.renrilin.engine.v3.localstorage.LocalStorageResult;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.securitycenter.stream.LostDeviceEventReport;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Optional;

public class ForensicsLevelDbLostOfflineStorageQueue implements IForensicsLevelDbLostOfflineStorageQueue {

    private static final Logger log = LoggerFactory.getLogger(ForensicsLevelDbLostOfflineStorageQueue.class,
            "V3E::");

    private final ForensicsLevelDbLocalStorage db;
    /**
     * Null until init or initWithSuppliedQueue runs.
     */
    private ForensicsLostOfflineStorageQueue queue;

    public ForensicsLevelDbLostOfflineStorageQueue(final ForensicsLevelDbLocalStorage db) {
        this.db = db;
    }

    @Override
    public void init() throws IOException {
        // Calling init again replaces the queue with a new one over the same stored table.
        var storage = new ForensicsLostOfflineStorageVirtualTable(db.getMetadataLevelDb());
        queue = new ForensicsLostOfflineStorageQueue(storage);
    }

    void initWithSuppliedQueue(final ForensicsLostOfflineStorageQueue forensicsLostOfflineStorageQueue) {
        this.queue = forensicsLostOfflineStorageQueue;
    }

    @Override
    public boolean addReport(final Long offlineStorageReportId, final LostDeviceEventReport report) {
        try {
            queue.add(offlineStorageReportId, report);
            log.trace("Persisting lost report={}", report);
            return true;
        } catch (IOException | NullPointerException e) {
            log.warn(e);
            return false;
        }
    }

    @Override
    public LocalStorageResult<DataIngestServiceLostReport> getNextReport() {
        try {
            log.trace("Getting next DataIngestServiceLostReport.");
            Optional<DataIngestServiceLostReport> report = queue.peek();
            // An absent report maps to an empty result, distinct from the error result, so callers
            // can tell "nothing queued" apart from a read failure.
            if (!report.isPresent()) return LocalStorageResult.empty();
            return LocalStorageResult.of(report.get());
        } catch (IOException e) {
            log.warn(e);
            return LocalStorageResult.error(LocalStorageResult.LocalStorageErrorCode.LOST_OFFLINE_STORAGE_IO_ERROR);
        }
    }

    @Override
    public boolean removeReport(final Long id) {
        try {
            log.trace("Removing lost offline storage report id={}", id);
            // Removal is keyed by the id alone; the report itself is not needed.
            queue.remove(id);
            return true;
        } catch (IOException e) {
            log.warn(e);
            return false;
        }
    }

    @Override
    public boolean clear() {
        try {
            // Only the queue's table is cleared; no other forensics data is touched.
            queue.clear();
            return true;
        } catch (IOException e) {
            log.warn(e);
            return false;
        }
    }

    @Override
    public void dump(File dumpDir) throws IOException {
        // Dump uses a fresh table view instead of the queue field, so it works before init.
        var storage = new ForensicsLostOfflineStorageVirtualTable(db.getMetadataLevelDb());
        File outputFile = new File(dumpDir, "forensics_lostOfflineStorage.csv");
        try (OutputStream out = new BufferedOutputStream(new FileOutputStream(outputFile))) {
            storage.dump(out);
        }
    }
}
