/*
 * Collects durations for the phases of a transfer as atomic counters that any thread can add to:
 * read, message send, decrypt, decompress, writes, checksum checks and restore steps. Start and
 * stop are wall-clock stamps that can each be set only once, and getTotalTime derives elapsed time
 * from them. toString reports the counters labelled in milliseconds. The copy constructor carries
 * over the read-through-checksum counters from an earlier instance but restarts the clock and the
 * processing total.
 */
package com.renrilin.stats;

import java.io.Serializable;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Thread safe instrumentation stats.
 */
public class InstrumentationStats implements Serializable {

    /**
     * Fixed value for Java serialization; AtomicLong is itself Serializable, so every counter is
     * written with the object.
     */
    private static final long      serialVersionUID         = 8007921557919386566L;

    /**
     * Zero means not yet set: the setters only replace zero, and getTotalTime treats zero as
     * unset.
     */
    private final AtomicLong       startTime;
    private final AtomicLong       stopTime;
    private final AtomicLong       totalProcessingTime;
    private final AtomicLong       readTime;
    private final AtomicLong       messageSendTime;
    private final AtomicLong       decryptTime;
    private final AtomicLong       decompressTime;
    private final AtomicLong       writeDataTime;
    private final AtomicLong       writeMetaDataTime;
    private final AtomicLong       checksumVerificationTime;

    /** Creates a new instrumentation stats with all time values set to zero.
     * 
     * @see #InstrumentationStats(InstrumentationStats)
     */
    public InstrumentationStats() {
        // Passes null, so every counter, including the clock stamps, starts at zero.
        this(null);
    }

    /**
     * Creates a new instrumentation stats using the specified stats parameter.
     *
     * @param other if not {@code null} then its read, message send, decrypt, decompress, write and checksum
     * times are copied; start, stop and total processing times always start at zero
     */
    public InstrumentationStats(final InstrumentationStats other) {

        if(other == null) {
            startTime = new AtomicLong();
            stopTime = new AtomicLong();
            totalProcessingTime = new AtomicLong();
            readTime = new AtomicLong();
            messageSendTime = new AtomicLong();
            decryptTime = new AtomicLong();
            decompressTime = new AtomicLong();
            writeDataTime = new AtomicLong();
            writeMetaDataTime = new AtomicLong();
            checksumVerificationTime = new AtomicLong();
        } else {
            // Start, stop and total processing are not copied, so the new instance times a fresh
            // run while keeping the earlier phase sums.
            startTime = new AtomicLong();
            stopTime = new AtomicLong();
            totalProcessingTime = new AtomicLong();
            readTime = new AtomicLong(other.getReadTime());
            messageSendTime = new AtomicLong(other.getMessageSendTime());
            decryptTime = new AtomicLong(other.getDecryptTime());
            decompressTime = new AtomicLong(other.getDecompressTime());
            writeDataTime = new AtomicLong(other.getWriteDataTime());
            writeMetaDataTime = new AtomicLong(other.getWriteMetaDataTime());
            checksumVerificationTime = new AtomicLong(other.getChecksumVerificationTime());
        }
    }

    public boolean setStartTime() {
        // Because compareAndSet only replaces 0, just the first call stores the time and returns
        // true. Later calls leave the stamp unchanged and return false.
        return startTime.compareAndSet(0, System.currentTimeMillis());
    }

    public boolean setStopTime() {
        return stopTime.compareAndSet(0, System.currentTimeMillis());
    }

    public long incrementTotalProcessingTime(final long total) {
        // Adds the caller's amount and returns the new sum. A negative amount subtracts, and the
        // sum wraps past Long.MAX_VALUE as AtomicLong does.
        return totalProcessingTime.addAndGet(total);
    }

    public long incrementReadTime(final long read) {
        return readTime.addAndGet(read);
    }

    public long incrementMessageSendTime(final long message) {
        return messageSendTime.addAndGet(message);
    }

    public long incrementDecryptTime(final long decrypt) {
        return decryptTime.addAndGet(decrypt);
    }

    public long incrementDecompressTime(final long decompress) {
        return decompressTime.addAndGet(decompress);
    }

    public long incrementWriteDataTime(final long writeData) {
        return writeDataTime.addAndGet(writeData);
    }

    public long incrementWriteMetaDataTime(final long writeMetaData) {
        return writeMetaDataTime.addAndGet(writeMetaData);
    }

    public long incrementChecksumVerificationTime(final long checksumVerification) {
        return checksumVerificationTime.addAndGet(checksumVerification);
    }

    public long getTotalTime() {
        // Example: start 1000 and stop 1500 give 500. Start 1000 with no stop and a clock of 1800
        // give 800. No start gives 0 whatever stop holds.
        if(startTime.get() == 0) {
            return 0;
        } else if(stopTime.get() == 0) {
            return System.currentTimeMillis() - startTime.get();
        } else {
            return stopTime.get() - startTime.get();
        }
    }

    public long getTotalProcessingTime() {
        return totalProcessingTime.get();
    }

    public long getReadTime() {
        return readTime.get();
    }

    public long getMessageSendTime() {
        return messageSendTime.get();
    }

    public long getDecryptTime() {
        return decryptTime.get();
    }

    public long getDecompressTime() {
        return decompressTime.get();
    }

    public long getWriteDataTime() {
        return writeDataTime.get();
    }

    public long getWriteMetaDataTime() {
        return writeMetaDataTime.get();
    }

    public long getChecksumVerificationTime() {
        return checksumVerificationTime.get();
    }

    @Override
    public String toString() {
        // Reports getTotalTime, which keeps growing while a run is unstopped, and each counter
        // with an ms suffix. The restore timings declared below are not included.
        return "InstrumentationStats{" +
            "totalTime=" + getTotalTime() + "ms" +
            ", totalProcessingTime=" + getTotalProcessingTime() + "ms" +
            ", readTime=" + getReadTime() + "ms" +
            ", messageSendTime=" + getMessageSendTime() + "ms" +
            ", decryptTime=" + getDecryptTime() + "ms" +
            ", decompressTime=" + getDecompressTime() + "ms" +
            ", writeDataTime=" + getWriteDataTime() + "ms" +
            ", writeMetaDataTime=" + getWriteMetaDataTime() + "ms" +
            ", checksumVerificationTime=" + getChecksumVerificationTime() + "ms" +
        '}';
    }

    /** Restore phases timed by the restore strategy (ms). */
    private final AtomicLong createTempFileTime = new AtomicLong();
    /**
     * Declared with initializers, these are set before every constructor body runs, so they start
     * at zero even when an instance is built from another.
     */
    private final AtomicLong finishRestoreTime = new AtomicLong();

    public long incrementCreateTempFileTime(final long createTempFile) {
        return createTempFileTime.addAndGet(createTempFile);
    }

    public long incrementFinishRestoreTime(final long finishRestore) {
        return finishRestoreTime.addAndGet(finishRestore);
    }

    /** When starting the restore (permission and readiness checks, the restore tool) began and ended. */
    private final AtomicLong startRestoreStart = new AtomicLong();
    private final AtomicLong startRestoreEnd = new AtomicLong();

    public void setStartRestoreStart() {
        // Unlike setStartTime, this overwrites the stamp on each call, so the last call wins.
        startRestoreStart.set(System.currentTimeMillis());
    }

    public void setStartRestoreEnd() {
        startRestoreEnd.set(System.currentTimeMillis());
    }
}
