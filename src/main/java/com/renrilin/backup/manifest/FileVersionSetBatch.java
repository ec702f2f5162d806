/*
 * Describes one page of a browse or search: it starts after lastFileId and holds up to batchSize
 * versions. The done and canceled flags are shared between the thread producing results and the
 * thread that asked for them.
 */
package com.renrilin.backup.manifest;

import com.renrilin.io.path.FileId;

/**
 * One batch of a browse or search answered in parts: where the previous batch stopped (the last file id), how many
 * file versions a batch holds, and whether the whole answer is done or the asker canceled it.
 */
public class FileVersionSetBatch {

    private final FileId lastFileId;
    private final int batchSize;
    /**
     * Volatile, so a flag set by one thread is seen by the other without locking.
     */
    private volatile boolean done;
    private volatile boolean canceled;

    public FileVersionSetBatch(FileId lastFileId, int batchSize) {
        this.lastFileId = lastFileId;
        this.batchSize = batchSize;
    }

    public FileId getLastFileId() {
        return lastFileId;
    }

    public int getBatchSize() {
        return batchSize;
    }

    public boolean isDone() {
        return done;
    }

    public void setDone(boolean done) {
        this.done = done;
    }

    /**
     * One-way: nothing here clears the flag once it is set.
     */
    public void cancel() {
        canceled = true;
    }

    public boolean isCanceled() {
        return canceled;
    }

    @Override
    public String toString() {
        return "FileVersionSetBatch[lastFileId=" + lastFileId + ", batchSize=" + batchSize + ", done=" + done
                + ", canceled=" + canceled + "]";
    }
}
