/*
 * Records one backup set's scan results and keeps them across restarts through Java serialization
 * to the set's file. getInstance reads the saved object, or starts fresh when the file is missing,
 * unreadable or belongs to another set. The counting methods change the overall totals and the
 * matching ScanPath's totals together in adjust. setLastScanDate stamps whichever path
 * setCurScanPath last named, and stopScanning and clearAndSave drop that name. All state is
 * guarded by this object's lock.
 */
package com.renrilin.backup.path;

import com.renrilin.backup.manifest.BackupFile;
import com.renrilin.keys.BackupSetId;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.os.file.FileStat;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * What the scans of one backup set found: the files and bytes selected (in all and under each selected path), the
 * new work queued, the files ignored, whether a scan runs and on which path, when the last one completed and how
 * long it took, and whether the next scan is to check for deleted files. The stats are kept in a file of the set
 * (save) so that they outlive a restart, and are sent to the desktop.
 */
public class ScanStats implements Serializable, IScanStats {

    private static final long serialVersionUID = 1L;

    private static final Logger log = LoggerFactory.getLogger(ScanStats.class);

    private final Long backupSetId;
    /**
     * Transient, so the path is not written with the stats; a deserialized object has no file
     * until getInstance sets it.
     */
    private transient String file;

    /**
     * Insertion-ordered, which fixes the order in which adjust tries the paths.
     */
    private final Map<String, ScanPath> scanPaths = new LinkedHashMap<String, ScanPath>();
    private String curScanPath;
    private boolean scanning;
    private boolean checkForDeletes;
    /**
     * checkForDeletes asks the next scan to look for deleted files; checkingForDeletes marks that
     * such a check is under way.
     */
    private boolean checkingForDeletes;
    private long lastScanDate;
    /**
     * lastScanDate is stamped as each path finishes, while lastCompletedScanDate is set only by
     * updateLastCompletedScanDate, and 0 there means no scan has completed.
     */
    private long lastCompletedScanDate;
    private long scanDurationInMs;
    private int totalFiles;
    private long totalSize;
    private int numNewWork;
    private int numIgnored;

    private ScanStats(Long backupSetId, String file) {
        this.backupSetId = backupSetId;
        this.file = file;
    }

    /**
     * @return the stats saved in the file, or new stats when there are none (or they cannot be read)
     */
    public static ScanStats getInstance(BackupSetId backupSetId, String file) {
        final File f = new File(file);
        if (f.isFile()) {
            try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(f))) {
                final ScanStats stats = (ScanStats) in.readObject();
                // A file left by another set is not used: its contents are discarded and fresh
                // stats returned.
                if (stats.backupSetId == backupSetId.asPrimitive()) {
                    stats.file = file;
                    return stats;
                }
                log.warn("Scan stats of another backup set in {}, starting new ones", file);
            } catch (IOException | ClassNotFoundException | ClassCastException e) {
                log.warn("Unable to read scan stats {}, starting new ones: {}", file, e.toString());
            }
        }
        // Fresh stats start with zero totals, no paths and a last completed scan date of 0.
        return new ScanStats(backupSetId.asPrimitive(), file);
    }

    /**
     * Writes the stats to their file (through a temporary file, so a crash leaves the old stats).
     */
    public synchronized void save() {
        final File f = new File(file);
        final File tmp = new File(file + ".tmp");
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(tmp))) {
            out.writeObject(this);
        } catch (IOException e) {
            log.warn("Unable to save scan stats {}: {}", file, e.toString());
            return;
        }
        // renameTo can fail when the target exists, so the old file is deleted and the rename
        // tried once more; if that also fails, the stats stay in the .tmp file and only a warning
        // is logged.
        if (!tmp.renameTo(f)) {
            f.delete();
            if (!tmp.renameTo(f)) {
                log.warn("Unable to save scan stats {}", file);
            }
        }
    }

    public synchronized void deleteFile() {
        // The result of delete is ignored, so a file that is already gone is not treated as an
        // error.
        new File(file).delete();
    }

    public Long getBackupSetId() {
        return backupSetId;
    }

    // ---- selected paths

    public synchronized ScanPath getScanPath(String path) {
        return scanPaths.get(path);
    }

    public synchronized void addScanPath(ScanPath scanPath) {
        // Adding a path that is already present replaces the earlier ScanPath, totals included,
        // but it keeps its first position in the map.
        scanPaths.put(scanPath.getPath(), scanPath);
    }

    public synchronized void setCurScanPath(String path) {
        this.curScanPath = path;
    }

    /**
     * @return the selected path being scanned, or null
     */
    public synchronized ScanPath getCurScanPath() {
        // A current path name that is not in scanPaths also yields null.
        return curScanPath != null ? scanPaths.get(curScanPath) : null;
    }

    /**
     * Records that the scan of the current path ended at this date.
     */
    public synchronized void setLastScanDate(long lastScanDate) {
        this.lastScanDate = lastScanDate;
        final ScanPath path = getCurScanPath();
        if (path != null) {
            path.setLastScanDate(lastScanDate);
        }
    }

    // ---- the scan

    public synchronized boolean isScanning() {
        return scanning;
    }

    public synchronized void startScanning() {
        scanning = true;
    }

    public synchronized void stopScanning() {
        scanning = false;
        // With curScanPath cleared, a later setLastScanDate stamps only the set-wide date.
        curScanPath = null;
    }

    public synchronized boolean shouldCheckForDeletes() {
        return checkForDeletes;
    }

    public synchronized void setCheckForDeletes(boolean checkForDeletes) {
        this.checkForDeletes = checkForDeletes;
    }

    public synchronized boolean isCheckingForDeletes() {
        return checkingForDeletes;
    }

    public synchronized void setCheckingForDeletes(boolean checkingForDeletes) {
        this.checkingForDeletes = checkingForDeletes;
    }

    public synchronized long getLastCompletedScanDate() {
        return lastCompletedScanDate;
    }

    public synchronized void updateLastCompletedScanDate() {
        // Wall-clock time in ms at the moment of the call.
        lastCompletedScanDate = System.currentTimeMillis();
    }

    /**
     * Forgets the last completed scan, so that the next check scans again.
     */
    public synchronized void resetLastCompletedScanDate() {
        lastCompletedScanDate = 0;
    }

    /**
     * Forgets the last scan: its completion and when each path was scanned.
     */
    public synchronized void clearLastScan() {
        // The totals are kept and only the dates go to 0, so every path then reads as not scanned.
        lastScanDate = 0;
        lastCompletedScanDate = 0;
        for (ScanPath path : scanPaths.values()) {
            path.setLastScanDate(0);
        }
    }

    public synchronized long getScanDurationInMs() {
        return scanDurationInMs;
    }

    public synchronized void setScanDurationInMs(long scanDurationInMs) {
        this.scanDurationInMs = scanDurationInMs;
    }

    // ---- totals

    /**
     * Counts a file the scan (or the watcher) selected, in all and under its selected path.
     *
     * @param scan whether a full scan found it
     */
    public synchronized void incrementStats(FileStat fileStat, boolean scan) {
        // Folders count 0 files and 0 bytes, so only files that are not folders move the totals;
        // for example, a 2048-byte file adds 1 file and 2048 bytes overall and under its path.
        adjust(fileStat.getSafePath(), fileStat.isDirectory() ? 0 : 1, fileStat.isDirectory() ? 0 : fileStat.length());
    }

    /**
     * Takes a file counted before out of the totals.
     *
     * @param sourceLength the length it was counted with
     */
    public synchronized void decrementStats(BackupFile backupFile, long sourceLength) {
        // The mirror of incrementStats with the amounts negated; folders again change nothing.
        adjust(backupFile.getSourcePath(), backupFile.isDirectory() ? 0 : -1, backupFile.isDirectory() ? 0 : -sourceLength);
    }

    private void adjust(String filePath, int numFiles, long numBytes) {
        totalFiles += numFiles;
        totalSize += numBytes;
        for (ScanPath path : scanPaths.values()) {
            // Only the first matching path in insertion order gets the file: with selected paths
            // /a and then /a/b, the file /a/b/c counts under /a only. A file under no selected
            // path changes only the overall totals.
            if (path.contains(filePath)) {
                path.adjust(numFiles, numBytes);
                break;
            }
        }
    }

    public synchronized int getTotalFiles() {
        return totalFiles;
    }

    public synchronized long getTotalSize() {
        return totalSize;
    }

    /**
     * Counts a file that the scan queued for backup.
     */
    public synchronized void incrementNumNewWork(String path) {
        numNewWork++;
    }

    public synchronized int getNumNewWork() {
        return numNewWork;
    }

    public synchronized void incrementNumIgnored() {
        numIgnored++;
    }

    /**
     * Clears the totals of the last scan (in all and for each path) and saves, before a scan counts again; the
     * completion date and the check-for-deletes flag are kept.
     */
    public synchronized void clearAndSave() {
        totalFiles = 0;
        totalSize = 0;
        numNewWork = 0;
        numIgnored = 0;
        curScanPath = null;
        for (ScanPath path : new ArrayList<ScanPath>(scanPaths.values())) {
            path.clearTotals();
        }
        // save runs while this lock is still held, so the saved file has the cleared totals.
        save();
    }

    @Override
    public synchronized String toString() {
        return "ScanStats[backupSetId=" + backupSetId + ", scanning=" + scanning + ", curScanPath=" + curScanPath
                + ", totalFiles=" + totalFiles + ", totalSize=" + totalSize + ", numNewWork=" + numNewWork
                + ", numIgnored=" + numIgnored + ", lastCompletedScanDate=" + lastCompletedScanDate
                + ", scanDurationInMs=" + scanDurationInMs + ", checkForDeletes=" + checkForDeletes + "]";
    }
}
