package com.renrilin.backup.manifest;

import com.renrilin.utils.MathUtils;

import java.io.Serializable;
import java.text.DecimalFormat;
import java.util.Date;

/**
 * Stats for maintenance compaction of a manifest/BDF pair.
 */
public class CompactStats implements Serializable {

    /**
     * Changing this or the serialized fields affects reading previously serialized instances.
     */
    private static final long serialVersionUID = -5462476601826133259L;

    /** the timestamp of the last completed compact maintenance cycle; see #setLastCompactTimestamp() */
    private long lastCompactTimestamp;

    /** the number of blocks in the BMF during the maintenance cycle. */
    private long numBlocks;

    /** the number of blocks for which verification has been completed. */
    private long numBlocksCompleted;

    /** the number of blocks to compact. */
    private long numBlocksToCompact;

    /** the number of blocks compacted. */
    private long numBlocksCompacted;

    /** the number of blocks that failed checksum */
    private long numBlocksFailedChecksum;

    /** the number of bytes removed during compaction */
    private long bytesRemoved;

    /** the total number of bytes in the BDF during the maintenance cycle. */
    private long totalBytes;

    /** the scrap a block silo may hold before it is compacted (the compact rule's percent) */
    private double scrapPercentAllowed;

    /**
     * All counters and timestamps start at 0.
     */
    public CompactStats() {
    }

    public CompactStats(long lastCompactTimestamp, long numBlocks, long numBlocksCompleted, long numBlocksToCompact,
            long numBlocksCompacted, long numBlocksFailedChecksum, long bytesRemoved, long totalBytes) {

        this.lastCompactTimestamp = lastCompactTimestamp;
        this.numBlocks = numBlocks;
        this.numBlocksCompleted = numBlocksCompleted;
        this.numBlocksToCompact = numBlocksToCompact;
        this.numBlocksCompacted = numBlocksCompacted;
        this.numBlocksFailedChecksum = numBlocksFailedChecksum;
        this.bytesRemoved = bytesRemoved;
        this.totalBytes = totalBytes;
    }

    // Timestamp of most recent (last) compaction

    public long getLastCompactTimestamp() {
        return lastCompactTimestamp;
    }

    /**
     * Always stamps the current time. There is no way to set an arbitrary value.
     */
    public void setLastCompactTimestamp() {
        this.lastCompactTimestamp = System.currentTimeMillis();
    }

    public long getNumBlocks() {
        return numBlocks;
    }

    public void setNumBlocks(long numBlocks) {
        this.numBlocks = numBlocks;
    }

    public long getNumBlocksCompleted() {
        return numBlocksCompleted;
    }

    /**
     * Adds a delta, which may be negative. The append methods never reset.
     */
    public void appendNumBlocksCompleted(long adjustment) {
        this.numBlocksCompleted += adjustment;
    }

    public void resetNumBlocksCompleted() {
        this.numBlocksCompleted = 0;
    }

    public long getNumBlocksToCompact() {
        return numBlocksToCompact;
    }

    public void appendNumBlocksToCompact(long adjustment) {
        this.numBlocksToCompact += adjustment;
    }

    public void resetNumBlocksToCompact() {
        this.numBlocksToCompact = 0;
    }

    public long getNumBlocksCompacted() {
        return numBlocksCompacted;
    }

    public void appendNumBlocksCompacted(long adjustment) {
        this.numBlocksCompacted += adjustment;
    }

    public void resetNumBlocksCompacted() {
        this.numBlocksCompacted = 0;
    }

    public long getNumBlocksFailedChecksum() {
        return numBlocksFailedChecksum;
    }

    public void appendNumBlocksFailedChecksum(long adjustment) {
        this.numBlocksFailedChecksum += adjustment;
    }

    public long getBytesRemoved() {
        return bytesRemoved;
    }

    public void appendBytesRemoved(long adjustment) {
        this.bytesRemoved += adjustment;
    }

    /** Silo compaction (BlockSilo): bytes written while moving blocks, holes left, and out-of-order data seen; not serialized. */
    private transient long bytesWrittenToDiskDuringCompaction;
    private transient long unusableBytes;
    private transient boolean outOfOrderBlocksDetected;

    public long getBytesWrittenToDiskDuringCompaction() {
        return bytesWrittenToDiskDuringCompaction;
    }

    public void appendBytesWrittenToDiskDuringCompaction(long adjustment) {
        bytesWrittenToDiskDuringCompaction += adjustment;
    }

    public long getUnusableBytes() {
        return unusableBytes;
    }

    public void appendUnusableBytes(long adjustment) {
        unusableBytes += adjustment;
    }

    /** Silo compaction resumes at the silos starting at or before this block number (newest first); all at first. */
    private long currentInitialBlockNumber = Long.MAX_VALUE;

    public long getCurrentInitialBlockNumber() {
        return currentInitialBlockNumber;
    }

    public void setCurrentInitialBlockNumber(long currentInitialBlockNumber) {
        this.currentInitialBlockNumber = currentInitialBlockNumber;
    }

    public void outOfOrderBlocksDetected() {
        outOfOrderBlocksDetected = true;
    }

    public long getTotalBytes() {
        return totalBytes;
    }

    public void setTotalBytes(long totalBytes) {
        this.totalBytes = totalBytes;
    }

    public void setScrapPercentAllowed(double scrapPercentAllowed) {
        this.scrapPercentAllowed = scrapPercentAllowed;
    }

    public long getAverageBlockSize() {
        double avg = MathUtils.getRatio(totalBytes, numBlocks);
        // The cast truncates, e.g. 1000000 bytes over 3 blocks gives 333333.
        return (long) avg;
    }

    /**
     * The ratio of blocks to compact to the number of blocks, formatted as a percentage.
     */
    public String getScrapPercent() {
        // The pattern multiplies by 100, e.g. 25 of 200 blocks gives 0.125, formatted as "12.5%".
        DecimalFormat per = new DecimalFormat("0.0%");
        double ratio = MathUtils.getRatio(numBlocksToCompact, numBlocks);
        return per.format(ratio);
    }

    /** the approximate size of scrap, based on the average block size. */
    public long getApproximateScrapSize() {
        long avg = getAverageBlockSize();
        // Uses the truncated average, e.g. 4096 × 25 gives 102400 bytes, so the result is only
        // approximate.
        return avg * numBlocksToCompact;
    }

    @Override
    public String toString() {
        StringBuilder buffer = new StringBuilder();
        buffer.append("CompactStats[");
        buffer.append("lastCompactTimestamp = ").append(tod(lastCompactTimestamp));
        buffer.append(", numBlocks = ").append(numBlocks);
        buffer.append(", numBlocksCompleted = ").append(numBlocksCompleted);
        buffer.append(", numBlocksToCompact = ").append(numBlocksToCompact);
        buffer.append(", numBlocksCompacted = ").append(numBlocksCompacted);
        buffer.append(", numBlocksFailedChecksum = ").append(numBlocksFailedChecksum);
        buffer.append(", bytesRemoved = ").append(bytesRemoved);
        buffer.append(", totalBytes = ").append(totalBytes);
        buffer.append(", avgBlockSize = ").append(getAverageBlockSize());
        buffer.append(", scrapPercent = ").append(getScrapPercent());
        buffer.append(", approxScrapSize = ").append(getApproximateScrapSize());
        buffer.append(", scrapPercentAllowed = ").append(scrapPercentAllowed);
        buffer.append("]");
        return buffer.toString();
    }

    private static String tod(long tz) {
        // Positive timestamps are shown as a Date. Zero or negative values are shown as the raw
        // number.
        return "" + ((tz > 0) ? (Object) new Date(tz) : tz);
    }
}
