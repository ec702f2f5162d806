/*
 * Tallies a backed-up folder's contents while the manifest is walked. Each addToContents call
 * counts one folder, or one file plus its source length, then reports to the optional callback; a
 * false answer tells the walker to stop. The counters and the done flag are guarded by the
 * object's lock, so a reader on another thread sees consistent values through the synchronized
 * getters.
 */
package com.renrilin.backup.manifest;

import com.renrilin.io.path.FileId;

import java.io.Serializable;

/**
 * The count of a backed-up folder's contents (files, folders and total size) for the restore view, built while the
 * manifest is walked. A callback hears of each entry added and can stop the walk.
 */
public class FileContents implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Hears of the contents as they grow.
     */
    public interface ProgressCallback {
        /**
         * @return false to stop the walk
         */
        boolean updateProgress(FileContents fileContents);
    }

    private final FileId fileId;
    /**
     * Transient, so a deserialized copy has no callback, and addToContents on it always returns
     * true.
     */
    private final transient ProgressCallback callback;
    private int numFiles;
    private int numDirectories;
    private long size;
    private boolean done;

    public FileContents(FileId fileId) {
        this(fileId, null);
    }

    public FileContents(FileId fileId, ProgressCallback callback) {
        this.fileId = fileId;
        this.callback = callback;
    }

    /**
     * Counts a folder, or a file and its length.
     *
     * @return false when the callback asks to stop
     */
    public boolean addToContents(SecureFileVersion fileVersion) {
        // Only the counting holds the lock. The callback runs after the lock is released, so other
        // threads reading the counts are not held up while it works.
        synchronized (this) {
            if (fileVersion.isDirectory()) {
                numDirectories++;
            } else {
                numFiles++;
                // Folders add nothing to size. A file of 1,024 bytes raises numFiles by one and
                // size by 1,024.
                size += fileVersion.getSourceLength();
            }
        }
        return callback == null || callback.updateProgress(this);
    }

    public FileId getFileId() {
        return fileId;
    }

    public synchronized int getNumFiles() {
        return numFiles;
    }

    public synchronized int getNumDirectories() {
        return numDirectories;
    }

    public synchronized long getSize() {
        return size;
    }

    public synchronized boolean isDone() {
        return done;
    }

    /**
     * Nothing in this class sets the flag; the side that drives the walk marks the count complete.
     */
    public synchronized void setDone(boolean done) {
        this.done = done;
    }

    @Override
    public synchronized String toString() {
        return "FileContents[fileId=" + fileId + ", numFiles=" + numFiles + ", numDirectories=" + numDirectories
                + ", size=" + size + ", done=" + done + "]";
    }
}
