/*
 * Holds the live progress counters of one data session: completed source bytes and files, bytes
 * actually sent, a send rate, a windowed rate of completed bytes and the files being analyzed and
 * sent. Every accessor synchronizes on the instance, while reset leaves locking to its caller so
 * it can join other updates under one lock. Proposed values pass a validator or a sign check
 * first; a rejected value is logged through a throttled logger and the old value is kept.
 * Adjusting completed bytes also feeds the rate counter and refreshes the last-completed
 * timestamp.
 */
package com.renrilin.engine.v3.datasession;

import com.renrilin.backup.util.BackupUsageStatValidator;
import com.renrilin.engine.v3.V3PushEngine;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.logging.ThrottledLogger;
import com.renrilin.utils.Counter;
import com.renrilin.utils.Stopwatch;
import com.renrilin.utils.Time;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;

public class BackupSessionActiveStats {
    private static final Logger log = LoggerFactory.getLogger(BackupSessionActiveStats.class);
    /**
     * Invalid-stat messages are throttled using the interval configured by V3_STAT_THROTTLE.
     */
    private static final ThrottledLogger<String> throttledLog = new ThrottledLogger<>(
        log,
        V3PushEngine.Config.V3_STAT_THROTTLE.getMillis());

    /* Do not lock, these objects are immutable. */
    private final DataSessionId dataSessionId;

    /* All access to objects below this line must lock instance of this object. */
    private final Stopwatch sessionStopwatch = new Stopwatch();
    private long sessionSourceBytesCompleted;
    /**
     * Set at construction, so before any bytes complete it holds the creation time rather than
     * zero.
     */
    private long sessionLastSourceBytesCompletedTimestamp = System.currentTimeMillis();
    private long sessionActualBytesSent;
    private int sessionFilesCompleted;
    private double sendRateInBytesPerSec;
    /**
     * Receives each accepted completed-bytes adjustment with its time;
     * getSessionCompletedRateInBytesPerSec reads its average rate.
     */
    private final Counter completedBytesCounter = new Counter(5000, 30);

    /**
     * Null when no file is set for the stage; reset clears both slots.
     */
    private FileProcessingStats analyzingFileTodo;
    private FileProcessingStats sendingFileTodo;

    @VisibleForTesting
    public BackupSessionActiveStats(DataSessionId dataSessionId) {
        // Fails fast with NullPointerException on a null id.
        this.dataSessionId = Preconditions.checkNotNull(dataSessionId);
    }

    /**
     * Resets all stats. Does not lock this object; the caller is responsible for locking.
     */
    public void reset() {
        // Returns the totals and file count to zero, the file slots to null, empties the rate
        // counter and sets the last-completed timestamp to now rather than zero.
        sessionStopwatch.reset();
        sessionSourceBytesCompleted = 0l;
        sessionLastSourceBytesCompletedTimestamp = Time.getNowInMillis();
        sessionActualBytesSent = 0l;
        sessionFilesCompleted = 0;
        analyzingFileTodo = null;
        sendingFileTodo = null;
        completedBytesCounter.reset();
    }

    public synchronized long getSessionSourceBytesCompleted() {
        return sessionSourceBytesCompleted;
    }

    public synchronized void setSessionSourceBytesCompleted(long sessionSourceBytesCompleted) {

        // Replaces the total outright; unlike adjustSessionSourceBytesCompleted it neither feeds
        // the rate counter nor touches the last-completed timestamp.
        if (!BackupUsageStatValidator.isValidNumBytes(sessionSourceBytesCompleted)) {
            throttledLog.info(
                "INVALID_STAT",
                "Invalid stat:: sessionSourceBytesCompleted {}",
                sessionSourceBytesCompleted);
            return;
        }

        this.sessionSourceBytesCompleted = sessionSourceBytesCompleted;
    }

    public synchronized void adjustSessionSourceBytesCompleted(long adjustment) {

        // make sure the stat is still valid after adjustment
        if (!BackupUsageStatValidator.isValidNumBytes(sessionSourceBytesCompleted + adjustment)) {
            throttledLog.info(
                "INVALID_STAT",
                "Invalid stat:: sessionSourceBytesCompleted {}",
                sessionSourceBytesCompleted + adjustment);
            return;
        }

        // Only reached when the new total passes validation, so a rejected adjustment leaves
        // counter, total and timestamp untouched. Example: total 1,000 and adjustment 500 record
        // 500 in the counter at now, raise the total to 1,500 and stamp the timestamp with now;
        // the clock is read twice, so the two times can differ slightly.
        completedBytesCounter.add(adjustment, Time.getNowInMillis());
        this.sessionSourceBytesCompleted += adjustment;
        this.sessionLastSourceBytesCompletedTimestamp = Time.getNowInMillis();
    }

    public synchronized long getSessionLastSourceBytesCompletedTimestamp() {
        return sessionLastSourceBytesCompletedTimestamp;
    }

    public synchronized void setSessionLastSourceBytesCompletedTimestamp(long sessionLastSourceBytesCompletedTimestamp) {
        this.sessionLastSourceBytesCompletedTimestamp = sessionLastSourceBytesCompletedTimestamp;
    }

    public synchronized long getSessionActualBytesSent() {
        return sessionActualBytesSent;
    }

    public synchronized void incrementSessionActualBytesSent(long increment) {
        this.sessionActualBytesSent += increment;
    }

    public synchronized int getSessionFilesCompleted() {
        return sessionFilesCompleted;
    }

    public synchronized void adjustSessionFilesCompleted(int adjustment) {

        // make sure the stat is still valid after adjustment
        if (!BackupUsageStatValidator.isValidNumFiles(sessionFilesCompleted + adjustment)) {
            throttledLog.info(
                "INVALID_STAT",
                "Invalid stat:: sessionFilesCompleted {}",
                sessionFilesCompleted + adjustment);
            return;
        }

        // Same validate-then-apply rule as for bytes: with 10 files completed, an adjustment of -3
        // gives 7 when the validator accepts 7, otherwise the count stays 10.
        this.sessionFilesCompleted += adjustment;
    }

    public synchronized double getSessionCompletedRateInBytesPerSec() {
        // The rate comes from the counter fed by adjustSessionSourceBytesCompleted, so totals
        // written through setSessionSourceBytesCompleted do not contribute.
        return completedBytesCounter.getAverageRate();
    }

    public synchronized double getSendRateInBytesPerSec() {
        return sendRateInBytesPerSec;
    }

    public synchronized void setSendRateInBytesPerSec(double sendRateInBytesPerSec) {
        // Negative rates are refused and logged; zero is accepted.
        if (sendRateInBytesPerSec < 0) {
            throttledLog.info(
                "INVALID_STAT",
                "Invalid stat:: sendRateInBytesPerSec {}",
                sendRateInBytesPerSec);
            return;
        }

        this.sendRateInBytesPerSec = sendRateInBytesPerSec;
    }

    public synchronized FileProcessingStats getAnalyzingFileTodo() {
        return analyzingFileTodo;
    }

    public synchronized void setAnalyzingFileTodo(FileProcessingStats analyzingFileTodo) {
        this.analyzingFileTodo = analyzingFileTodo;
    }

    public synchronized FileProcessingStats getSendingFileTodo() {
        return sendingFileTodo;
    }

    public synchronized void setSendingFileTodo(FileProcessingStats sendingFileTodo) {
        this.sendingFileTodo = sendingFileTodo;
    }

    @Override
    public String toString() {
        // Reports the completed-bytes rate computed from the counter at call time, not a stored
        // field.
        return "BackupSessionActiveStats ["
            + "dataSessionId=" + dataSessionId
            + ", sessionStopwatch=" + sessionStopwatch
            + ", sessionSourceBytesCompleted=" + sessionSourceBytesCompleted
            + ", sessionLastSourceBytesCompletedTimestamp=" + sessionLastSourceBytesCompletedTimestamp
            + ", sessionActualBytesSent=" + sessionActualBytesSent
            + ", sessionFilesCompleted=" + sessionFilesCompleted
            + ", sessionCompletedRateInBytesPerSec=" + completedBytesCounter.getAverageRate()
            + ", sendRateInBytesPerSec=" + sendRateInBytesPerSec
            + ", analyzingFileTodo=" + analyzingFileTodo
            + ", sendingFileTodo=" + sendingFileTodo
            + "]";
    }

}
