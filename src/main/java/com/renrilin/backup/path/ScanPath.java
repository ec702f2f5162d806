/*
 * Holds one selected path: the path text and its folder and alias flags are fixed, while the
 * missing flag, last scan date and file and byte totals change under this object's lock as
 * ScanStats updates them. contains decides which files count toward these totals.
 */
package com.renrilin.backup.path;

import java.io.Serializable;

/**
 * One selected path of a backup set as the scan saw it: whether it is a folder or an alias (symbolic link), whether
 * it is missing, when it was last scanned, and the files and bytes found under it.
 */
public class ScanPath implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String path;
    private final boolean directory;
    private final boolean alias;
    private boolean missing;
    private long lastScanDate;
    private int totalFiles;
    private long totalSize;

    public ScanPath(String path, boolean directory, boolean alias) {
        this.path = path;
        this.directory = directory;
        this.alias = alias;
    }

    public String getPath() {
        return path;
    }

    public boolean isDirectory() {
        return directory;
    }

    public boolean isAlias() {
        return alias;
    }

    public synchronized boolean isMissing() {
        return missing;
    }

    public synchronized void setMissing(boolean missing) {
        this.missing = missing;
    }

    /**
     * @return true once a scan has gone through this path
     */
    public synchronized boolean isScanned() {
        // A date of 0, as written when the last scan is cleared, counts as never scanned.
        return lastScanDate > 0;
    }

    synchronized void setLastScanDate(long lastScanDate) {
        this.lastScanDate = lastScanDate;
    }

    public synchronized int getTotalFiles() {
        return totalFiles;
    }

    public synchronized long getTotalSize() {
        return totalSize;
    }

    /**
     * The deltas may be negative, so a decrement from ScanStats takes a file back out of the
     * totals.
     */
    synchronized void adjust(int numFiles, long numBytes) {
        totalFiles += numFiles;
        totalSize += numBytes;
    }

    synchronized void clearTotals() {
        totalFiles = 0;
        totalSize = 0;
    }

    /**
     * @return true when the file at this path is this path or lies under it
     */
    boolean contains(String filePath) {
        // A folder path gets a trailing slash before the prefix test, so for folder /a/b the file
        // /a/b/c matches and /a/bc does not; a path that is not a folder matches only itself.
        return filePath.equals(path) || (directory && filePath.startsWith(path.endsWith("/") ? path : path + "/"));
    }

    @Override
    public synchronized String toString() {
        return "ScanPath[" + path + ", directory=" + directory + ", alias=" + alias + ", missing=" + missing
                + ", lastScanDate=" + lastScanDate + ", files=" + totalFiles + ", size=" + totalSize + "]";
    }
}
