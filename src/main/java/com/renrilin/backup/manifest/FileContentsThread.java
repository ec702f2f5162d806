/*
 * Counts the contents of one file or directory on a low-priority daemon thread, sending partial
 * results no more often than the interval and a final result when counting ends. start registers
 * the thread in a static map keyed by its name, which is built from the query's backup id and file
 * id, and run removes it when it finishes. isProcessing uses that map to report whether a query is
 * still running and, if the query asks for an interrupt, sets the thread's stop flag; close sets
 * the flag on every registered thread. Subclasses supply the counting and the delivery of results,
 * and updateProgress acts as the progress callback.
 */
package com.renrilin.backup.manifest;

import com.renrilin.backup.restore.BackupQueryData;
import com.renrilin.backup.restore.BackupQueryErrorCode;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public abstract class FileContentsThread extends Thread implements FileContents.ProgressCallback {
    private static final Logger log = LoggerFactory.getLogger(FileContentsThread.class);

    /**
     * Shared by all instances; close holds this map's lock while iterating so that concurrent put
     * or remove calls cannot change it mid-loop.
     */
    private static final Map<String, FileContentsThread> fileContentThreads = Collections
        .synchronizedMap(new HashMap<String, FileContentsThread>());

    private final BackupQueryData backupQueryData;

    private final long interval;

    /**
     * Set from other threads by isProcessing or close; once true, updateProgress returns false and
     * run skips the final sendResults.
     */
    private boolean stop = false;

    private long lastProgress = System.currentTimeMillis();

    public FileContentsThread(BackupQueryData backupQueryData) {
        // Default throttle of 500 ms between progress reports.
        this(backupQueryData, 500);
    }

    public FileContentsThread(BackupQueryData backupQueryData, long interval) {
        super(getName(backupQueryData));
        super.setDaemon(true);
        super.setPriority(Thread.MIN_PRIORITY);
        this.backupQueryData = backupQueryData;
        this.interval = interval;
    }

    protected abstract void sendResults(FileContents fileContents);

    protected abstract FileContents countFileContents() throws IOException;

    public boolean updateProgress(FileContents fileContents) {
        if (stop) {
            return false;
        }

        long now = System.currentTimeMillis();
        long duration = now - lastProgress;
        // Example with interval 500: if the last report was at t=1000, a call at t=1400 sends
        // nothing, while one at t=1600 sends and moves lastProgress to 1600.
        if (duration > interval) {
            log.info("Progress GetFileContents for " + getName() + " - " + fileContents);
            sendResults(fileContents);
            lastProgress = now;
        }
        return true;
    }

    @Override
    public void run() {
        log.info("Start GetFileContents for " + getName());
        // Empty contents give the finally block something to send and mark done if
        // countFileContents throws.
        FileContents contents = new FileContents(backupQueryData.getFileId());
        try {
            contents = countFileContents();
        } catch (Throwable e) { // mark done so the receiver can tell the work has ended
            contents.setDone(true);
            backupQueryData.setErrorCode(BackupQueryErrorCode.IO_EXCEPTION);
            log.warn("IOException getting file contents - backupQueryData=" + backupQueryData, e);
        } finally {
            // Removed before the final send, so isProcessing stops seeing this thread even when
            // stop suppresses the result.
            fileContentThreads.remove(getName());
            if (!stop) {
                sendResults(contents);
            }
            log.info("Finished GetFileContents for " + getName() + " - " + contents);
        }
    }

    @Override
    public synchronized void start() {
        // Registered before the thread runs so isProcessing finds it at once; a second thread with
        // the same ids would replace this entry.
        fileContentThreads.put(getName(), this);
        super.start();
    }

    private static String getName(BackupQueryData backupQueryData) {
        return "FCT-" + backupQueryData.getBackupId() + "-" + backupQueryData.getFileId();
    }

    public static boolean isProcessing(BackupQueryData backupQueryData) {
        String id = getName(backupQueryData);
        FileContentsThread thread = fileContentThreads.get(id);
        if (thread != null) {
            if (backupQueryData.isInterrupt()) {
                thread.stop = true;
                log.info("Interrupt GetFileContents for " + id);
            }
            return true;
        }
        // With no registered thread, an interrupt request still counts as processing.
        return backupQueryData.isInterrupt();
    }

    public static void close() {
        synchronized (fileContentThreads) {
            Collection<FileContentsThread> values = fileContentThreads.values();
            for (FileContentsThread fileContentsThread : values) {
                fileContentsThread.stop = true;
            }
        }
    }

}
