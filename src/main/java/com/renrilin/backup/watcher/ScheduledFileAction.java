/*
 * The queue creates one action for each changed file, with its due time. It may later change the
 * action code or push the time back, and it rereads the size through setFileSize to learn whether
 * it changed. trackChild folds children into the counts.
 */
package com.renrilin.backup.watcher;

import java.io.File;

/**
 * A watched change to one file, due for checking at its scheduled time. The action code is 0 for created, 1 for
 * modified and 2 for deleted. Changes below a directory that already has an action are folded into it as tracked
 * children (their number and size count in the queue's statistics).
 */
public class ScheduledFileAction {

    private final File file;
    private int action;
    private long scheduledTime;
    private long fileSize;
    private int numChildren;
    private long sizeOfChildren;

    public ScheduledFileAction(File file, int action, long scheduledTime) {
        this.file = file;
        this.action = action;
        this.scheduledTime = scheduledTime;
        // The size is read at once; for a directory or a missing file it stays 0.
        setFileSize(file);
    }

    public File getFile() {
        return file;
    }

    public int getAction() {
        return action;
    }

    public void setAction(int action) {
        this.action = action;
    }

    public long getScheduledTime() {
        return scheduledTime;
    }

    public void setScheduledTime(long scheduledTime) {
        this.scheduledTime = scheduledTime;
    }

    public long getFileSize() {
        return fileSize;
    }

    /**
     * Reads the file's length again (0 for a directory or a missing file).
     *
     * @return whether it changed
     */
    public boolean setFileSize(File file) {
        long size = file.isFile() ? file.length() : 0L;
        // Example: a file read as 100 bytes and then as 250 returns true and keeps 250; read again
        // at 250, it returns false.
        boolean changed = size != fileSize;
        fileSize = size;
        return changed;
    }

    /**
     * Counts a changed file below this action's directory.
     */
    public void trackChild(File child) {
        // Every call counts, so the same child tracked twice counts twice; only regular files add
        // to sizeOfChildren.
        numChildren++;
        if (child.isFile()) {
            sizeOfChildren += child.length();
        }
    }

    public int getNumChildren() {
        return numChildren;
    }

    public long getSizeOfChildren() {
        return sizeOfChildren;
    }

    @Override
    public String toString() {
        return "ScheduledFileAction[file=" + file + ", action=" + action + ", scheduledTime=" + scheduledTime
                + ", fileSize=" + fileSize + ", numChildren=" + numChildren + ", sizeOfChildren=" + sizeOfChildren
                + "]";
    }
}
