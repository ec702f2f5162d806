/*
 * Holds the progress of one maintenance run behind the object's lock, so another thread can read
 * it while the run updates it. Flags, reduce state and compaction result go through synchronized
 * setters. Six StepStats (verify and steps one to five) each keep their own counts under their own
 * lock. toString gathers everything into one line, reading each step under that step's lock while
 * this one is held.
 */
package com.renrilin.backup.manifest.maintenance;

import com.renrilin.backup.manifest.BackupArchiveProperties.ReduceState;
import com.renrilin.backup.manifest.CompactStats;

import java.io.Serializable;
import java.util.Properties;

/**
 * Progress of one archive maintenance run (or of a client's cache maintenance): whether it runs, the reduce step it
 * is in, the progress of each step, and the compaction it did.
 */
public class ArchiveMaintenanceStats implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Progress of one maintenance step: items done out of the total, from the start item on.
     */
    public static class StepStats implements Serializable {

        private static final long serialVersionUID = 1L;

        /**
         * Zero until start() is called; toString uses this to tell a step that never started.
         */
        private long startTime;
        private long total;
        /**
         * Items already done before this run resumed; toString adds it to numCompleted, so a
         * resumed step shows its overall position.
         */
        private long start;
        /**
         * Reset by start() and then moved by deltas, which may be negative to take back work.
         */
        private long numCompleted;

        /** Marks the step started now, with nothing completed yet. */
        public synchronized void start() {
            startTime = System.currentTimeMillis();
            numCompleted = 0;
        }

        public synchronized void setTotal(long total) {
            this.total = total;
        }

        /** Sets the item the step starts at, when it resumes part way. */
        public synchronized void setStart(long start) {
            this.start = start;
        }

        /**
         * Synchronized, because the maintenance thread adjusts the count while other threads print
         * it.
         */
        public synchronized void adjustNumCompleted(long delta) {
            numCompleted += delta;
        }

        @Override
        public synchronized String toString() {
            // Start 100, 50 done in this run and total 400 give "150/400"; with startTime still 0
            // the text " (not started)" is appended.
            return (start + numCompleted) + "/" + total + (startTime > 0 ? "" : " (not started)");
        }
    }

    private final long sourceId;
    private final long targetId;
    private boolean running;
    private boolean sendRemote;
    private boolean cache;
    private boolean deepMaintenance;
    private boolean verifyingBlockManifest;
    private boolean verifyingBlocks;
    private long duration;
    /**
     * Null until the run sets a reduce state.
     */
    private ReduceState reduceState;
    private boolean reduceStateChanged;
    private boolean reductionCompleted;
    private CompactStats compactStats;
    /**
     * Null until set; toString prints it only when it is present.
     */
    private Properties maintenanceProperty;
    /**
     * Final and created with the object, so the step accessors need no lock: each StepStats guards
     * its own fields.
     */
    private final StepStats verify = new StepStats();
    private final StepStats step1 = new StepStats();
    private final StepStats step2 = new StepStats();
    private final StepStats step3 = new StepStats();
    private final StepStats step4 = new StepStats();
    private final StepStats step5 = new StepStats();

    public ArchiveMaintenanceStats(long sourceId, long targetId) {
        this.sourceId = sourceId;
        this.targetId = targetId;
    }

    public synchronized boolean isRunning() {
        return running;
    }

    public synchronized void setRunning(boolean running) {
        this.running = running;
    }

    /** Whether these stats are to be sent to the other side of the backup pair. */
    public synchronized boolean isSendRemote() {
        return sendRemote;
    }

    public synchronized void setSendRemote(boolean sendRemote) {
        this.sendRemote = sendRemote;
    }

    /** Marks stats of a client's cache maintenance rather than of the archive's. */
    public synchronized void setCache(boolean cache) {
        this.cache = cache;
    }

    public synchronized void setDeepMaintenance(boolean deepMaintenance) {
        this.deepMaintenance = deepMaintenance;
    }

    public synchronized void setVerifyingBlockManifest(boolean verifyingBlockManifest) {
        this.verifyingBlockManifest = verifyingBlockManifest;
    }

    public synchronized void setVerifyingBlocks(boolean verifyingBlocks) {
        this.verifyingBlocks = verifyingBlocks;
    }

    /** The time the run took, in milliseconds. */
    public synchronized void setDuration(long duration) {
        this.duration = duration;
    }

    public synchronized ReduceState getReduceState() {
        return reduceState;
    }

    public synchronized void setReduceState(ReduceState reduceState) {
        this.reduceState = reduceState;
    }

    public synchronized boolean isReduceStateChanged() {
        return reduceStateChanged;
    }

    public synchronized void setReduceStateChanged(boolean reduceStateChanged) {
        this.reduceStateChanged = reduceStateChanged;
    }

    public synchronized boolean isReductionCompleted() {
        return reductionCompleted;
    }

    public synchronized void setReductionCompleted(boolean reductionCompleted) {
        this.reductionCompleted = reductionCompleted;
    }

    public synchronized CompactStats getCompactStats() {
        return compactStats;
    }

    public synchronized void setCompactStats(CompactStats compactStats) {
        this.compactStats = compactStats;
    }

    /**
     * Returns the live step object, not a copy; updates made through it show in later toString
     * output.
     */
    public StepStats verify() {
        return verify;
    }

    public StepStats step1() {
        return step1;
    }

    public StepStats step2() {
        return step2;
    }

    /** The archive's maintenance properties (counts of bad files and blocks...) after a completed run. */
    public synchronized void setMaintenanceProperty(Properties maintenanceProperty) {
        this.maintenanceProperty = maintenanceProperty;
    }

    public StepStats step3() {
        return step3;
    }

    public StepStats step4() {
        return step4;
    }

    public StepStats step5() {
        return step5;
    }

    @Override
    public synchronized String toString() {
        // Source and target ids print as "source>target".
        return "ArchiveMaintenanceStats[" + sourceId + ">" + targetId + ", running=" + running + ", cache=" + cache
                + ", deep=" + deepMaintenance + ", reduceState=" + reduceState + ", verifyingBlockManifest="
                + verifyingBlockManifest + ", verifyingBlocks=" + verifyingBlocks + ", duration=" + duration
                + ", verify=" + verify + ", step1=" + step1 + ", step2=" + step2 + ", step3=" + step3 + ", step4="
                + step4 + ", step5=" + step5 + ", compactStats=" + compactStats
                + (maintenanceProperty != null ? ", maintenance=" + maintenanceProperty : "") + "]";
    }
}
