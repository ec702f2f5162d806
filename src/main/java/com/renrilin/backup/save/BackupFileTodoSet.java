package com.renrilin.backup.save;

import com.renrilin.indexfile.IndexFileClearedException;
import com.renrilin.io.path.FileId;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

/**
 * The files one backup set still has to back up to one destination (a FileTodoSet kept in the cache folder), as the
 * backup queue works through them. A scan or a watched change loads todos (startLoading ... doneLoading); the todo
 * worker takes them in order (getNextFileTodo), and a todo leaves the set once it is done
 * (removeInProgressFileTodo). Todos handed out and not yet done are skipped by the next pass, so a file that failed
 * waits for its retry. The set's counts are kept in the destination's FileTodoStats of the backup set, and its
 * share of the destination's overall remaining files and bytes (and the bytes completed) through BackupStatsManager.
 */
public class BackupFileTodoSet {

    private static final Logger log = LoggerFactory.getLogger(BackupFileTodoSet.class);

    /** How long the todo worker waits for new todos when none is left. */
    private static final long WAIT_FOR_TODOS_MS = 5000;

    /**
     * Told when the set had to be cleared (its index broke): the backup set must be scanned again.
     */
    @FunctionalInterface
    public interface Handler {
        void todoSetCleared(Long backupSetId);
    }

    private final Long backupSetId;
    private final long targetId;
    private final FileTodoSet todoSet;
    private final BackupStatsManager statsMgr;
    private final Handler handler;

    /**
     * Holds the file ids handed out by getNextFileTodo and not yet finished; it is guarded by
     * monitor.
     */
    private final Set<FileId> inProgress = new HashSet<>();
    private final Object monitor = new Object();
    private boolean loading;
    /**
     * This is set when a pass finds nothing while not loading; any add, copy, startLoading or
     * backupStarted clears it.
     */
    private boolean exhausted;
    /** Whether this set's todos are counted in the destination's overall remaining files and bytes. */
    private boolean counted;

    public BackupFileTodoSet(Long backupSetId, long targetId, String cachePath, BackupStatsManager statsMgr,
            Handler handler) {
        this.backupSetId = backupSetId;
        this.targetId = targetId;
        // For backup set 1 and destination 42, the file is cpft1-42 in the cache folder.
        this.todoSet = new FileTodoSet(cachePath + "/cpft" + backupSetId + "-" + targetId);
        this.statsMgr = statsMgr;
        this.handler = handler;
    }

    public Long getBackupSetId() {
        return backupSetId;
    }

    public void open() throws IOException {
        todoSet.open();
        synchronized (monitor) {
            // The set is counted only once, so reopening it must not add its totals to the
            // destination a second time.
            if (!counted) {
                statsMgr.setFileTodoSetInfo(todoSet);
                counted = true;
            }
        }
        updateStats();
    }

    public void close() {
        todoSet.close();
    }

    public void delete() {
        synchronized (monitor) {
            uncount();
        }
        todoSet.close();
        todoSet.delete();
    }

    public void clear() throws IOException {
        synchronized (monitor) {
            uncount();
            inProgress.clear();
            todoSet.clear();
            // An emptied set adds zero to the totals, so it can be marked counted without telling
            // statsMgr, and later adds are then counted one by one.
            counted = true;
        }
        updateStats();
    }

    /**
     * Replaces this set's todos with a copy of another set (the backup set's global todo set).
     */
    public void copy(FileTodoSet another) throws IOException {
        synchronized (monitor) {
            uncount();
            inProgress.clear();
            todoSet.copyFromAnother(another);
            statsMgr.setFileTodoSetInfo(todoSet);
            counted = true;
            exhausted = false;
        }
        updateStats();
    }

    public void startLoading() {
        synchronized (monitor) {
            loading = true;
            exhausted = false;
        }
    }

    public void doneLoading() {
        synchronized (monitor) {
            loading = false;
            monitor.notifyAll();
        }
    }

    /**
     * @return whether loading is over and the todo worker has been through every todo (only todos that wait for a
     *         retry may be left)
     */
    public boolean isDoneLoading() {
        synchronized (monitor) {
            return !loading && exhausted;
        }
    }

    /**
     * Adds or replaces a todo.
     *
     * @return false when the same todo (same length and modified time) was there already
     */
    public boolean addFileTodoIndex(FileTodoIndex fileTodoIndex) throws IOException {
        FileTodoIndex existing;
        synchronized (monitor) {
            try {
                existing = todoSet.addFileTodoIndex(fileTodoIndex);
            } catch (IndexFileClearedException e) {
                cleared(e);
                throw e;
            }
            if (existing == fileTodoIndex) {
                return false;
            }
            if (counted) {
                if (existing != null) {
                    statsMgr.removeFileTodoIndex(existing);
                }
                statsMgr.addFileTodoIndex(fileTodoIndex);
            }
            // a changed file is worked on again, even if an older todo of it failed
            inProgress.remove(fileTodoIndex.getFileId());
            exhausted = false;
            // Wakes a worker that is waiting in getNextFileTodo.
            monitor.notifyAll();
        }
        updateStats();
        return true;
    }

    /**
     * @param lastTodo the todo handed out last (null: start from the first)
     * @return the next todo that is not being worked on, or null when there is none (after waiting a while for new
     *         ones)
     */
    public FileTodoIndex getNextFileTodo(FileTodoIndex lastTodo) throws IOException {
        synchronized (monitor) {
            try {
                FileTodoIndex next = todoSet.getNextFileTodo(lastTodo);
                while (next != null && inProgress.contains(next.getFileId())) {
                    next = todoSet.getNextFileTodo(next);
                }
                if (next != null) {
                    inProgress.add(next.getFileId());
                    return next;
                }
            } catch (IndexFileClearedException e) {
                cleared(e);
                throw e;
            }
            if (!loading) {
                exhausted = true;
            }
            try {
                // The wait releases the monitor, so adds and doneLoading can run. It returns null
                // even when woken early, and the caller asks again.
                monitor.wait(WAIT_FOR_TODOS_MS);
            } catch (InterruptedException e) {
                // Restores the interrupt flag so the caller can see it.
                Thread.currentThread().interrupt();
            }
            return null;
        }
    }

    /**
     * The todo is done (backed up, or skipped for good): it leaves the set.
     */
    public void removeInProgressFileTodo(FileTodo fileTodo) {
        FileId fileId = fileTodo.getFileTodoIndex().getFileId();
        synchronized (monitor) {
            inProgress.remove(fileId);
            try {
                FileTodoIndex current = todoSet.getFileTodoIndex(fileId);
                // a newer todo of the same file, added while this one was worked on, stays
                if (current != null && current.getCompareKey().equals(fileTodo.getFileTodoIndex().getCompareKey())
                        && todoSet.removeFileTodoIndex(fileId) && counted) {
                    statsMgr.removeInProgressFileTodo(fileTodo);
                }
            } catch (IOException e) {
                log.warn("Problem removing todo {} from {}: {}", fileTodo, this, e.toString());
            }
        }
        updateStats();
    }

    public void backupStarted() {
        synchronized (monitor) {
            inProgress.clear();
            exhausted = false;
        }
    }

    /**
     * Todos left unfinished by the stopped backup are worked on again next time.
     */
    public void backupStopped() {
        synchronized (monitor) {
            inProgress.clear();
            // Wakes a worker waiting in getNextFileTodo at once, instead of after up to 5 seconds.
            monitor.notifyAll();
        }
    }

    public void wakeup() {
        synchronized (monitor) {
            monitor.notifyAll();
        }
    }

    /**
     * This is called with the monitor held, by addFileTodoIndex and getNextFileTodo, which rethrow
     * the exception afterwards.
     */
    private void cleared(IndexFileClearedException e) throws IOException {
        log.warn("File todo set was cleared...rescan! {}, {}", this, e.toString());
        uncount();
        inProgress.clear();
        todoSet.clear();
        counted = true;
        handler.todoSetCleared(backupSetId);
    }

    /**
     * Takes this set's todos out of the destination's overall remaining files and bytes.
     */
    private void uncount() {
        // The flag makes sure the totals are taken out only once for each time they were added.
        if (counted) {
            statsMgr.getStats().adjustNumRemainingFilesToBackup(-todoSet.getNumTodos());
            statsMgr.getStats().adjustNumRemainingSourceBytes(-todoSet.getNumSourceBytes());
            counted = false;
        }
    }

    private void updateStats() {
        FileTodoStats stats = statsMgr.getStats().getFileTodoStats(backupSetId);
        stats.setNumRemainingFilesToBackup(todoSet.getNumTodos());
        stats.setNumRemainingSourceBytes(todoSet.getNumSourceBytes());
    }

    @Override
    public String toString() {
        return "BackupFileTodoSet[backupSetId=" + backupSetId + ", targetId=" + targetId + ", numTodos="
                + todoSet.getNumTodos() + ", numBytes=" + todoSet.getNumSourceBytes() + ", inProgress="
                + inProgress.size() + ", loading=" + loading + "]";
    }
}
