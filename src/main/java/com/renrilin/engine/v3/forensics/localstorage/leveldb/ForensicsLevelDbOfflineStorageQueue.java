/*
 * Persists data-ingest reports in a virtual table of the shared metadata store and hands them back
 * one at a time. It follows the same init-then-use order as the lost-report queue. Unlike that
 * queue, reports carry their own id, removal takes the whole report, and the peek result is
 * wrapped without an empty check. Failures in add, peek, remove and clear are logged and returned
 * as false or an error result.
 */
package com.renrilin.engine.v3.forensics.localstorage.leveldb;

import com.renrilin.engine.v3.forensics.DataIngestServiceReport;
import com.renrilin.engine.v3.forensics.localstorage.IForensicsLevelDbOfflineStorageQueue;
import com.renrilin.engine.v3.localstorage.LocalStorageResult;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class ForensicsLevelDbOfflineStorageQueue implements IForensicsLevelDbOfflineStorageQueue {

    private static final Logger log = LoggerFactory.getLogger(ForensicsLevelDbOfflineStorageQueue.class,
            "V3E::");

    private final ForensicsLevelDbLocalStorage db;
    /**
     * Null until init or initWithSuppliedQueue runs; every operation except dump uses it.
     */
    private ForensicsOfflineStorageQueue queue;

    public ForensicsLevelDbOfflineStorageQueue(final ForensicsLevelDbLocalStorage db) {
        this.db = db;
    }

    @Override
    public void init() throws IOException {
        var storage = new ForensicsOfflineStorageVirtualTable(db.getMetadataLevelDb());
        queue = new ForensicsOfflineStorageQueue(storage);
    }

    void initWithSuppliedQueue(final ForensicsOfflineStorageQueue forensicsOfflineStorageQueue) {
        this.queue = forensicsOfflineStorageQueue;
    }

    @Override
    public boolean addReport(final DataIngestServiceReport report) {
        try {
            queue.add(report);
            log.trace("Persisting report={}", report);
            return true;
        } catch (IOException | NullPointerException e) {
            log.warn(e);
            return false;
        }
    }

    @Override
    public LocalStorageResult<DataIngestServiceReport> getNextReport() {
        try {
            log.trace("Getting next DataIngestServiceReport.");
            DataIngestServiceReport report = queue.peek();
            // The peek result is wrapped directly with LocalStorageResult.of, with no separate
            // empty branch.
            return LocalStorageResult.of(report);
        } catch (IOException e) {
            log.warn(e);
            return LocalStorageResult.error(LocalStorageResult.LocalStorageErrorCode.OFFLINE_STORAGE_IO_ERROR);
        }
    }

    @Override
    public boolean removeReport(final DataIngestServiceReport report) {
        try {
            log.trace("Removing DataIngestServiceReport={}", report);
            // The report's own id selects the entry; only IOException is caught, so a
            // NullPointerException from a null report propagates.
            queue.remove(report.getReportId());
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
        // Dump builds its own view of the table, so it does not depend on init having run.
        var storage = new ForensicsOfflineStorageVirtualTable(db.getMetadataLevelDb());
        File outputFile = new File(dumpDir, "forensics_offlineStorage.csv");
        try (OutputStream out = new BufferedOutputStream(new FileOutputStream(outputFile))) {
            storage.dump(out);
        }
    }
}
