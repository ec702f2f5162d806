/*
 * Keeps a registry of scheduled file queues keyed by id, starts and stops them together, and
 * drives a file change publisher whose created, modified and deleted events are fanned out to
 * every queue. Watch roots are gathered from all queues, condensed, turned into Files and handed
 * to the publisher, and each refresh first drops all existing watches and clears every queue's
 * pending actions. initFileWatcher must run before start for any watching to happen, and setUp
 * registers a once-a-minute system check that restarts queues found stopped while the manager
 * runs. The queue map is guarded by locking on itself, watchPaths by itself, and missingWatchPaths
 * by its own monitor.
 */
package com.renrilin.backup.watcher;

import com.renrilin.event.IEvent;
import com.renrilin.event.Listener;
import com.renrilin.exception.DebugException;
import com.renrilin.io.FileUtilityService;
import com.renrilin.io.filewatcher.FileChangePublisher;
import com.renrilin.io.filewatcher.IFileWatcherDriver;
import com.renrilin.io.filewatcher.events.FileCreatedEvent;
import com.renrilin.io.filewatcher.events.FileDeletedEvent;
import com.renrilin.io.filewatcher.events.FileModifiedEvent;
import com.renrilin.io.filewatcher.events.FinishedEvent;
import com.renrilin.io.filewatcher.events.RootChangedEvent;
import com.renrilin.io.path.Path;
import com.renrilin.io.path.PathSet;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.util.IWatchPathsCondenser;
import com.renrilin.util.WatchPathsCondenser;
import com.renrilin.watcher.ISystemCheck;
import com.renrilin.watcher.SystemWatcher;
import com.google.common.collect.ImmutableSet;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Set;
import java.util.stream.Collectors;

public class ScheduledFileQueueManager {
    private static final Logger log = LoggerFactory.getLogger(ScheduledFileQueueManager.class);

    /**
     * The same Listener instance is added for IEvent.class in initFileWatcher and removed in
     * tearDown, so removal matches the registration.
     */
    private final Listener watcherListener = new Listener(new FileEventListener());
    private FileChangePublisher fileChangePublisher;

    private boolean delayCheck;

    /**
     * Files last handed to the publisher by startWatching; stopWatchingAll snapshots and clears
     * this set to know what to unwatch.
     */
    private final HashSet<File> watchPaths = new HashSet<>();
    private final Object missingWatchPathsMonitor = new Object();
    /**
     * Roots found absent by the previous refreshWatchPathsForNewlyExistingRoots call; the set is
     * replaced whole under missingWatchPathsMonitor, never edited in place. It starts empty, so
     * the first call can only record what is missing and never reports a transition.
     */
    private Set<Path> missingWatchPaths = new HashSet<>();

    /**
     * Keyed by IScheduledFilePaths.getId(); insertion order is kept, so snapshots list queues in
     * the order they were added. Adding an id that is already present replaces its mapping.
     */
    private LinkedHashMap<Long, ScheduledFileQueue> queues = new LinkedHashMap<>();

    /**
     * Set by start and cleared at the end of stop; it gates auto-start in addQueue,
     * confirmQueuesRunning and both watch-path refresh methods.
     */
    private boolean running;

    private final ScheduleFileQueueSystemCheck check;
    private final IWatchPathsCondenser watchPathsCondenser;

    /**
     * Builds the File objects used both for watch roots and for existence checks of configured
     * roots.
     */
    protected FileUtilityService fileUtilityService = new FileUtilityService();

    public ScheduledFileQueueManager() {
        this(new WatchPathsCondenser());
    }

    public ScheduledFileQueueManager(IWatchPathsCondenser watchPathsCondenser) {
        this.check = new ScheduleFileQueueSystemCheck();
        this.watchPathsCondenser = watchPathsCondenser;
    }

    public void setUp() {
        // The check's getDelay is 60000 ms, and each run calls confirmQueuesRunning.
        SystemWatcher.addSystemCheck(check);
    }

    public void tearDown() {
        // stop runs first so watches and queues are halted before the check is unregistered and
        // the queues are dropped.
        stop();
        SystemWatcher.removeSystemCheck(check);
        synchronized (queues) {
            queues.clear();
        }
        // The listener is removed before the field is nulled so the old publisher no longer calls
        // into this manager.
        if (fileChangePublisher != null) {
            fileChangePublisher.removeListener(watcherListener);
            fileChangePublisher = null;
        }
    }

    public void initFileWatcher(IFileWatcherDriver driver) {
        // Until this runs, updateWatchPaths only logs that no publisher exists.
        fileChangePublisher = new FileChangePublisher(driver);
        fileChangePublisher.addListener(watcherListener, IEvent.class);
    }

    public boolean isFileWatcherInitialized() {
        return fileChangePublisher != null;
    }

    private ArrayList<ScheduledFileQueue> getQueues() {
        // The snapshot copy lets callers iterate and call into queues without holding the map
        // lock, so a concurrent add or remove cannot disturb the iteration.
        synchronized (queues) {
            return new ArrayList<>(queues.values());
        }
    }

    public void addQueue(IScheduledFilePaths filePaths) {
        ScheduledFileQueue queue = new ScheduledFileQueue(filePaths);
        synchronized (queues) {
            queues.put(filePaths.getId(), queue);
        }
        // A queue added after start begins at once; one added while stopped waits for start. Watch
        // paths are not refreshed here, so updateWatchPaths must be called for the new roots to be
        // watched.
        if (running) {
            queue.start();
        }
    }

    private ScheduledFileQueue getQueue(IScheduledFilePaths filePaths) {
        ScheduledFileQueue queue;
        synchronized (queues) {
            queue = queues.get(filePaths.getId());
        }
        return queue;
    }

    public void removeQueue(IScheduledFilePaths filePaths) {
        ScheduledFileQueue queue;
        synchronized (queues) {
            queue = queues.remove(filePaths.getId());
        }
        // stop runs outside the lock; an unknown id is a no-op.
        if (queue != null) {
            queue.stop();
        }
    }

    public boolean queueExists(IScheduledFilePaths filePaths) {
        boolean containsKey;
        synchronized (queues) {
            containsKey = queues.containsKey(filePaths.getId());
        }
        return containsKey;
    }

    public boolean isFileCheckInProgress() {
        for (ScheduledFileQueue queue : getQueues()) {
            if (queue.isFileCheckInProgress()) {
                return true;
            }
        }
        return false;
    }

    private void confirmQueuesRunning() {
        // Restarts any queue that reports not running, but only while the manager itself is
        // running.
        if (running) {
            ArrayList<ScheduledFileQueue> copy = getQueues();
            for (ScheduledFileQueue queue : copy) {
                if (!queue.isRunning()) {
                    log.warn(msg("Queue was not running, starting. " + queue));
                    queue.start();
                }
            }
        }
    }

    public int getNumQueues() {
        return queues.size();
    }

    public int getNumRunningQueues() {
        int numRunning = 0;
        ArrayList<ScheduledFileQueue> copy = getQueues();
        for (ScheduledFileQueue queue : copy) {
            if (queue.isRunning()) {
                ++numRunning;
            }
        }
        return numRunning;
    }

    public void start() {
        log.info(msg("Start"));

        // running is set before updateWatchPaths, which does nothing unless running is true.
        running = true;
        ArrayList<ScheduledFileQueue> copy = getQueues();
        for (ScheduledFileQueue queue : copy) {
            queue.start();
        }
        updateWatchPaths();
    }

    public void stop() {
        // Watches are dropped and pending actions cleared before the queues are stopped; running
        // is cleared only at the very end.
        stopWatchingAll();

        ArrayList<ScheduledFileQueue> copy = getQueues();
        for (ScheduledFileQueue queue : copy) {
            queue.stop();
        }

        if (fileChangePublisher != null) {
            fileChangePublisher.stop();
        }
        running = false;
    }

    public boolean isRunning() {
        return running;
    }

    public void updateWatchPaths() {
        if (running) {
            // Roots are collected before existing watches are dropped; collecting may flush any
            // queue that returns no paths.
            Collection<Path> pathsToWatch = getPathsToWatchOrFlush();
            // Each update tears down every watch and clears each queue's pending actions, then
            // rewatches the full condensed set.
            stopWatchingAll();
            if (fileChangePublisher != null) {
                Collection<File> files = new HashSet<>();
                for (Path backupPath : pathsToWatch) {
                    // Only paths flagged isWatch become Files to watch.
                    if (backupPath.isWatch()) {
                        File file = fileUtilityService.newFile(backupPath.getSafePath());
                        files.add(file);
                    }
                }

                // A failure is logged with a DebugException and not rethrown; the files stay in
                // watchPaths because startWatching records them before calling the publisher.
                try {
                    // start watching paths
                    startWatching(files);
                } catch (Exception e) {
                    String msg = msg("Problem watching backup paths! " + files + ", " + e);
                    log.warn(msg,
                            new DebugException(msg, e)
                    );
                }
                // Logged even when startWatching threw.
                log.debug(msg("Watching started."));
            } else {
                log.info(msg("No file change publisher when updating watch paths."));
            }
        } else {
            // update won't cause anything bad to happen but we should be careful to not to call this unnecessarily
            log.info(msg("Not running when updating watch paths."));
        }
    }

    /**
     * Compares the currently configured watch roots against what is physically present on disk and,
     * for any root that has transitioned from absent to present, refreshes the underlying watchers
     * so that the newly reachable path is picked up.
     *
     * @return the set of {@link Path}s that transitioned from missing to present in this call.
     *         Empty when nothing changed (or when the manager is not running).
     */
    public Set<Path> refreshWatchPathsForNewlyExistingRoots() {
        if (!running) {
            return Set.of();
        }

        // Configured roots are the condensed, watch-flagged paths, the same set updateWatchPaths
        // would watch.
        Set<Path> configuredWatchPaths = getPathsToWatchOrFlush().stream()
            .filter(Path::isWatch)
            .collect(Collectors.toSet());

        Set<Path> currentlyMissing = new HashSet<>();
        for (Path path : configuredWatchPaths) {
            if (!fileUtilityService.newFile(path.getSafePath()).exists()) {
                currentlyMissing.add(path);
            }
        }

        Set<Path> transitioned;
        synchronized (missingWatchPathsMonitor) {
            // Transitioned means previously missing, not missing now, and still configured.
            // Example: previous {A,B}, now missing {B,C}, configured {A,B,C} gives {A}; had A been
            // removed from the configuration, retainAll would drop it.
            transitioned = new HashSet<>(missingWatchPaths);
            transitioned.removeAll(currentlyMissing);
            transitioned.retainAll(configuredWatchPaths);
            // The new snapshot replaces the old under the same lock, so the next call compares
            // against it; in the example C becomes a candidate for a later transition.
            missingWatchPaths = currentlyMissing;
        }

        if (transitioned.isEmpty()) {
            return Set.of();
        }

        log.info(msg("Watch root(s) transitioned from missing to present, refreshing watchers. roots=" + transitioned));
        // The full refresh runs only when some root appeared, and outside the monitor.
        updateWatchPaths();
        return transitioned;
    }

    private Collection<Path> getPathsToWatchOrFlush() {
        // Unions every queue's roots; a queue that returns null contributes nothing and is flushed
        // with a 2000 wait time instead.
        PathSet paths = new PathSet();
        ArrayList<ScheduledFileQueue> copy = getQueues();
        for (ScheduledFileQueue queue : copy) {
            Collection<Path> toWatch = queue.getPathsToWatch();
            if (toWatch != null) {
                paths.addPaths(toWatch);
            } else {
                queue.flushScheduledFiles(2000);
            }
        }

        // The condenser reduces the raw set, copied as immutable, to the set actually watched; the
        // result is returned as a list.
        Set<Path> pathsToWatchSet = watchPathsCondenser.condenseWatchPaths(ImmutableSet.copyOf(paths.getAllPaths()));
        Collection<Path> pathsToWatchCollection = pathsToWatchSet.stream().collect(Collectors.toList());
        log.debug("Condensed watch paths from raw PathSet. raw={}, condensed={}", paths.getAllPaths(), pathsToWatchCollection);
        return pathsToWatchCollection;
    }

    private void startWatching(Collection<File> paths) throws Exception {
        // Files are recorded before the publisher call, so even a watch that failed is later
        // passed to stopWatchingAll.
        synchronized (watchPaths) {
            watchPaths.addAll(paths);
        }
        log.info(msgShort("Watching " + paths));
        fileChangePublisher.startWatching(paths);
    }

    private void stopWatchingAll() {
        Collection<File> copy;
        // Snapshot and clear happen under the lock; the publisher is then called without holding
        // it.
        synchronized (watchPaths) {
            copy = new ArrayList<>(watchPaths);
            watchPaths.clear();
        }
        if (fileChangePublisher != null) {
            log.info(msgShort("Stop watching all paths " + copy));
            fileChangePublisher.stopWatchingAll(copy);
        }
        // Pending actions are cleared in every queue even when no publisher exists.
        for (ScheduledFileQueue queue : getQueues()) {
            queue.clearPendingActions();
        }
    }

    public Collection<File> getWatchPaths() {
        ArrayList<File> copy;
        // Returns a copy, so callers never see later changes or hold the lock.
        synchronized (watchPaths) {
            copy = new ArrayList<>(watchPaths);
        }
        return copy;
    }

    public void setScheduledDelay(IScheduledFilePaths filePaths, long scheduledDelay) {
        ScheduledFileQueue queue = getQueue(filePaths);
        if (queue != null) {
            queue.setScheduledDelay(scheduledDelay);
        }
    }

    public void flushScheduledFiles(long waitTime) {
        for (ScheduledFileQueue queue : getQueues()) {
            queue.flushScheduledFiles(waitTime);
        }
    }

    void resetLastQueueChangeTimes() {
        for (ScheduledFileQueue queue : getQueues()) {
            queue.resetLastQueueChangeTime();
        }
    }

    public void flushScheduledFiles(IScheduledFilePaths filePaths, long waitTime) {
        ScheduledFileQueue queue = getQueue(filePaths);
        if (queue != null) {
            queue.flushScheduledFiles(waitTime);
        }
    }

    public void addRetry(IScheduledFilePaths filePaths, File file, long delay) {
        ScheduledFileQueue queue = getQueue(filePaths);
        if (queue != null) {
            queue.addRetry(file, delay);
        }
    }

    public ScheduledFileQueue.ScheduledFileStats getStats(IScheduledFilePaths filePaths) {
        ScheduledFileQueue queue = getQueue(filePaths);
        // Null when no queue is registered for the id.
        return queue != null ? queue.getStats() : null;
    }

    public void updateStats() {
        for (ScheduledFileQueue queue : getQueues()) {
            queue.updateStats();
        }
    }

    private String msgShort(String msg) {
        return "SFQM: " + msg;
    }

    private String msg(String msg) {
        // Appends toString, which snapshots the queues under their lock; msgShort omits that
        // state.
        return "SFQM: " + msg + "; " + this;
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("ScheduledFileQueueManager[");
        b.append(", watchPaths = ").append(watchPaths);
        b.append(", delayCheck = ").append(delayCheck);
        b.append(", queues = ").append(getQueues());
        b.append("]");
        return b.toString();
    }

    public final class FileEventListener {
        // action types passed to addAction: 0 = created, 1 = modified, 2 = deleted
        @SuppressWarnings("unused")
        public void handleFileCreatedEvent(FileCreatedEvent event) {
            for (ScheduledFileQueue queue : getQueues()) {
                // Every registered queue receives every event.
                queue.addAction(event.getFilepath(), event.getDirectory(), 0);
            }
        }

        @SuppressWarnings("unused")
        public void handleFileModifiedEvent(FileModifiedEvent event) {
            for (ScheduledFileQueue queue : getQueues()) {
                queue.addAction(event.getFilepath(), event.getDirectory(), 1);
            }
        }

        @SuppressWarnings("unused")
        public void handleFileDeletedEvent(FileDeletedEvent event) {
            for (ScheduledFileQueue queue : getQueues()) {
                queue.addAction(event.getFilepath(), event.getDirectory(), 2);
            }
        }

        @SuppressWarnings("unused")
        public void handleFinishedEvent(FinishedEvent event) {
        }

        @SuppressWarnings("unused")
        public void handleRootChangedEvent(RootChangedEvent event) {
            // A root change triggers a full rewatch, then resets each queue's last change time.
            log.info(msg("Received root changed event, updating watch paths"));
            updateWatchPaths();
            resetLastQueueChangeTimes();
        }

        public void handleEvent(IEvent event) {
            // Logs a warning for any event passed to this method.
            log.warn(msg("Default handleEvent - event=" + event));
        }
    }


    private class ScheduleFileQueueSystemCheck implements ISystemCheck {
        @Override
        public long getDelay() {
            // 60000 ms, one minute between runs.
            return 1000 * 60;
        }

        @Override
        public boolean performCheck() {
            confirmQueuesRunning();
            // Always reports success once the queues have been checked.
            return true;
        }
    }

}
