/*
 * Counters of one transfer, kept behind the object's monitor so the threads working on a transfer
 * can add to them at the same time. Each num method adds to one counter, the getters read them
 * under the same monitor, and toString reports every counter with the transfer id.
 */
package com.ixlatra.common.filetransfer;

import com.renrilin.utils.Stopwatch;

/**
 * The counts of one transfer: files completed, skipped (already there) and failed, listings read, and bytes of the
 * source and on the wire.
 */
public class FileTransferResult {

    private final long transferId;
    /**
     * Made with the result and handed out by getSt so the caller can time the transfer.
     */
    private final Stopwatch st = new Stopwatch();
    private int completed;
    private int skipped;
    private int failed;
    /**
     * Listings and ioBytes have no getter; only toString shows them.
     */
    private int listings;
    private long srcBytes;
    private long ioBytes;

    public FileTransferResult(long transferId) {
        this.transferId = transferId;
    }

    public Stopwatch getSt() {
        return st;
    }

    /**
     * Counts the listing only; its contents are not read.
     */
    public synchronized void add(FileListing listing) {
        listings++;
    }

    public synchronized void numCompleted() {
        completed++;
    }

    public synchronized void numSkipped() {
        skipped++;
    }

    public synchronized void numFailed() {
        failed++;
    }

    public synchronized void numSrcBytes(long n) {
        srcBytes += n;
    }

    public synchronized void numIOBytes(long n) {
        ioBytes += n;
    }

    public synchronized int getNumCompleted() {
        return completed;
    }

    public synchronized int getNumSkipped() {
        return skipped;
    }

    public synchronized int getNumFailed() {
        return failed;
    }

    public synchronized long getNumSrcBytes() {
        return srcBytes;
    }

    @Override
    public synchronized String toString() {
        return "FileTransferResult[ tid=" + transferId + ", completed=" + completed + ", skipped=" + skipped + ", failed="
                + failed + ", listings=" + listings + ", srcBytes=" + srcBytes + ", ioBytes=" + ioBytes + " ]";
    }
}
