/*
 * Keeps one BackupSet per backup set of the config in a map keyed by id, and drives their scanning
 * and watching. setUp wires the file watcher, registers for config changes, builds the sets and
 * starts the ScanWorker thread. After startScan, that worker walks the sets in priority order,
 * while rescan, volume changes and config updates add ids to scanNow or wake the worker early.
 * Every scan passes getScanOkCode, which checks start, enablement, license, membership and run
 * window in that order. tearDown reverses setUp: listener off, scanner flag off, worker and queues
 * stopped, sets torn down.
 */
package com.renrilin.backup.path;

import com.renrilin.auth.permission.Permissions;
import com.renrilin.backup.BackupClientV1;
import com.renrilin.backup.BackupManager;
import com.renrilin.backup.config.BackupConfig;
import com.renrilin.backup.config.BackupSetConfig;
import com.renrilin.backup.exclusions.NetworkMountPointExclusionService;
import com.renrilin.backup.exclusions.NetworkMountPointExclusionServiceImpl;
import com.renrilin.backup.watcher.ScheduledFileQueueManager;
import com.renrilin.event.IListener;
import com.renrilin.event.Listener;
import com.renrilin.io.ControlException;
import com.renrilin.io.filewatcher.IFileWatcherDriver;
import com.renrilin.io.path.Path;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.os.Volume;
import com.renrilin.os.VolumeWatcher;
import com.renrilin.os.mac.fsevents.FSEventsWatcherDriver;
import com.renrilin.os.metadata.MetadataServices;
import com.renrilin.os.win.io.Win32FileWatcherDriver;
import com.renrilin.utils.AWorker;
import com.renrilin.utils.Os;
import com.renrilin.utils.SystemProperties;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * The backup sets of this computer (one BackupSet for each backup set of the config) and the work they share: the
 * scanner (a worker that scans each set when it is due or asked to), the watched-file queues (one
 * ScheduledFileQueue per set through ScheduledFileQueueManager, fed by the platform's file watcher), and the gate
 * every scan and check passes (getScanOkCode). It follows the config's backup sets and the volumes that come and go.
 */
public class BackupSetsManager implements VolumeWatcher.IVolumeHandler {

    private static final Logger log = LoggerFactory.getLogger(BackupSetsManager.class);

    /** The scanner looks again at least this often whether a set is due. */
    private static final long SCAN_CHECK_INTERVAL_MS = 60 * 1000L;

    /** Why a scan or a check of watched files may not go on (Ok: it may). */
    public enum ScanOkCode {
        /**
         * getScanOkCode tests the conditions in the order listed after Ok and reports the first
         * one that fails; for example, a manager that is not started reports NotStarted even when
         * there is also no license.
         */
        Ok, NotStarted, BackupDisabled, NotAuthorized, Removed, OutOfSchedule
    }

    /** Stops the running scan or check. */
    public static class ScanStopped extends ControlException {
        private static final long serialVersionUID = 1L;

        public ScanStopped() {
            super("Scan stopped");
        }
    }

    /** Stops the scan of one backup set (it is out of its run window); the scanner goes on with the next set. */
    public static class BackupSetScanStopped extends ScanStopped {
        private static final long serialVersionUID = 1L;
    }

    final BackupManager backupManager;
    final ScanWorker scanWorker;
    final ScheduledFileQueueManager scheduledFileQueueMgr;
    private final BackupSetResource rsrc;
    private final IListener configListener = new Listener(new ConfigListener());
    private final BackupSetFactory backupSetFactory = new BackupSetFactoryImpl();
    private final NetworkMountPointExclusionService networkMountPointExclusionService =
            new NetworkMountPointExclusionServiceImpl();

    /** The backup sets by id; access locks on the map. */
    private final Map<Long, BackupSet> backupSets = new TreeMap<>();
    /**
     * Ids that rescan asked for, guarded by their own lock rather than the backupSets lock. Each
     * id is consumed by the next scanDueSets pass that reaches that set, and since this is a set,
     * asking twice before that pass is the same as asking once.
     */
    private final Set<Long> scanNow = new HashSet<>();
    /**
     * scannerRunning is the on/off switch checked before each set, scanning is true only while one
     * set.scan runs, and updating is true only during updateBackupSets. These flags are volatile
     * so that the worker thread sees writes made by other threads.
     */
    private volatile boolean scannerRunning;
    private volatile boolean scanning;
    private volatile boolean updating;
    /** The scanner was running when a license without the backup permission stopped it. */
    private volatile boolean scannerStoppedForPermission;

    public BackupSetsManager(BackupManager backupManager) {
        this.backupManager = backupManager;
        this.scanWorker = new ScanWorker();
        this.scheduledFileQueueMgr = new ScheduledFileQueueManager();
        this.rsrc = new BackupSetResource(this, backupManager.getThrottlerInstanceSupplier(), backupManager.getRoots(),
                MetadataServices.getInstance().getHandler());
    }

    BackupConfig getConfig() {
        return backupManager.getConfig();
    }

    /**
     * The queue manager is set up before a watcher driver is handed to it. The listener is
     * registered before updateBackupSets, so a config change during startup still leads to an
     * update, and the worker starts last, once the sets exist. scannerRunning is still false at
     * this point, so the worker only waits until startScan.
     */
    public void setUp() {
        scheduledFileQueueMgr.setUp();
        IFileWatcherDriver driver = createFileWatcherDriver();
        if (driver != null) {
            scheduledFileQueueMgr.initFileWatcher(driver);
        }
        getConfig().backupSets.addListener(configListener, BackupConfig.Events.BackupSetsModifiedEvent.class);
        updateBackupSets();
        scanWorker.start(true);
    }

    /**
     * Removing the listener first keeps a config change from recreating sets during teardown.
     * stopScanner only clears the flag, so a scan in progress ends at scanDueSets's next check,
     * and the sets are torn down from a snapshot before the map is cleared.
     */
    public void tearDown() {
        getConfig().backupSets.removeListener(configListener);
        stopScanner();
        scanWorker.stop();
        scheduledFileQueueMgr.tearDown();
        for (BackupSet set : getBackupSets()) {
            set.tearDown();
        }
        synchronized (backupSets) {
            backupSets.clear();
        }
    }

    /**
     * The file watcher of the platform: Windows and macOS have one; elsewhere changes are found by scans only.
     */
    private IFileWatcherDriver createFileWatcherDriver() {
        try {
            if (SystemProperties.isOs(Os.Windows)) {
                return new Win32FileWatcherDriver();
            } else if (SystemProperties.isOs(Os.Macintosh)) {
                return new FSEventsWatcherDriver();
            }
        } catch (RuntimeException | UnsatisfiedLinkError e) {
            log.warn("Unable to set up the file watcher: {}", e.toString());
            backupManager.watcherUnavailable();
        }
        return null;
    }

    /**
     * Makes the backup sets match the config: a set for each new backup set, sets of removed ones deleted, the
     * destinations of the others brought up to date.
     */
    public void updateBackupSets() {
        // The map lock is held only around each get, put and remove, never during createBackupSet,
        // updateTargets or delete, so lookups and getScanOkCode are not blocked by those calls.
        updating = true;
        try {
            BackupConfig config = getConfig();
            Set<Long> configured = new HashSet<>();
            for (BackupSetConfig setConfig : config.backupSets.values()) {
                configured.add(setConfig.getId());
                BackupSet set;
                synchronized (backupSets) {
                    set = backupSets.get(setConfig.getId());
                }
                // An id already in the map keeps its BackupSet instance and queue; only its
                // targets are refreshed.
                if (set != null) {
                    set.updateTargets(false);
                } else {
                    set = backupSetFactory.createBackupSet(rsrc, setConfig, config.systemExcludes,
                            config.hostSystemExcludes, backupManager,
                            backupManager.getSourceCodeExclusionServiceSupplier().get(),
                            networkMountPointExclusionService, backupManager.getVolumeWatcher());
                    synchronized (backupSets) {
                        backupSets.put(set.getId(), set);
                    }
                    scheduledFileQueueMgr.addQueue(set);
                    log.info("BSM:: Added backup set {}", set.getId());
                }
            }
            // The loop runs over a snapshot, so removing from the map inside it is allowed. Each
            // set leaves the map before its queue and the set itself are deleted, so from then on
            // getScanOkCode returns Removed for that instance.
            for (BackupSet set : getBackupSets()) {
                if (!configured.contains(set.getId())) {
                    synchronized (backupSets) {
                        backupSets.remove(set.getId());
                    }
                    scheduledFileQueueMgr.removeQueue(set);
                    set.delete();
                    // the destinations drop their todos of the removed set
                    for (BackupClientV1 target : backupManager.getBackupClientsV1()) {
                        target.deleteBackupFileTodoSet(set.getId());
                    }
                    log.info("BSM:: Removed backup set {}", set.getId());
                }
            }
        } finally {
            // finally clears updating even when building a set throws. The watch-path update and
            // the wakeup below run only when the loop finished without an exception; the wakeup
            // makes the worker look at the new sets at once instead of after up to a minute.
            updating = false;
        }
        scheduledFileQueueMgr.updateWatchPaths();
        scanWorker.wakeup();
    }

    public boolean isUpdateInProgress() {
        // True while any of three kinds of work runs: a config update, one set's scan, or the
        // queue manager's file check.
        return updating || scanning || scheduledFileQueueMgr.isFileCheckInProgress();
    }

    /**
     * Whether a scan or a check of watched files of the set (null: of any set) may go on.
     */
    ScanOkCode getScanOkCode(BackupSet backupSet) {
        if (!backupManager.isStarted()) {
            return ScanOkCode.NotStarted;
        }
        if (!backupManager.isBackupEnabled()) {
            return ScanOkCode.BackupDisabled;
        }
        if (!isAuthorized()) {
            return ScanOkCode.NotAuthorized;
        }
        if (backupSet != null) {
            // Compared by identity: if a set was removed and another with the same id added, a
            // caller still holding the old instance gets Removed even though the id exists again.
            synchronized (backupSets) {
                if (backupSets.get(backupSet.getId()) != backupSet) {
                    return ScanOkCode.Removed;
                }
            }
            if (!backupSet.isWithinRunWindow()) {
                return ScanOkCode.OutOfSchedule;
            }
        }
        return ScanOkCode.Ok;
    }

    private boolean isAuthorized() {
        return backupManager.getLicense() != null
                && backupManager.getLicense().isAuthorized(Permissions.Backup.BACKUP_2);
    }

    /**
     * A license change: without the backup permission nothing is scanned or watched.
     */
    public void checkPermissions() {
        if (isAuthorized()) {
            // The scanner restarts only if this method stopped it for lack of permission, so a
            // scanner that was already off before the license lapsed stays off.
            if (backupManager.isStarted()) {
                startWatcher();
                if (scannerStoppedForPermission) {
                    scannerStoppedForPermission = false;
                    startScan();
                }
            }
        } else {
            log.info("BSM:: No backup permission; stopping the scanner and the watcher.");
            // The |= keeps the flag true across repeated unlicensed calls: after the first call
            // scannerRunning is false, so plain assignment on a second call would forget that the
            // scanner had been on.
            scannerStoppedForPermission |= scannerRunning;
            stopScanner();
            scheduledFileQueueMgr.stop();
        }
    }

    public void startScan() {
        log.info("BSM:: Start scanner");
        // The flag is set before the wakeup so the woken worker sees it and scans at once, instead
        // of waiting up to SCAN_CHECK_INTERVAL_MS.
        scannerRunning = true;
        scanWorker.start(true);
        scanWorker.wakeup();
    }

    public void stopScanner() {
        // Only clears the flag: the set being scanned is not interrupted here, and scanDueSets
        // stops before the next set.
        scannerRunning = false;
    }

    boolean isScannerRunning() {
        return scannerRunning;
    }

    public void startWatcher() {
        // Checking isRunning first makes a repeated call do nothing, and without the license this
        // method does nothing either, so the stop made by checkPermissions stays in effect.
        if (isAuthorized() && !scheduledFileQueueMgr.isRunning()) {
            scheduledFileQueueMgr.start();
        }
    }

    boolean isWatcherRunning() {
        return scheduledFileQueueMgr.isRunning();
    }

    /**
     * Scans all backup sets again, now, and checks for deleted files.
     */
    public void rescan() {
        List<Long> ids = new ArrayList<>();
        for (BackupSet set : getBackupSets()) {
            ids.add(set.getId());
        }
        // Does not clear the last scan; it only marks each current set to check for deletes and
        // queues it.
        rescan(false, true, ids.toArray(new Long[0]));
    }

    /**
     * Scans the backup sets again, now.
     *
     * @param clearLastScan forget the last scan (its statistics start over and the scan is required)
     * @param checkForDeletes the scan also looks for files deleted since (a change of paths)
     * @param backupSetIds the sets to scan; none: every set (the backup.scan command's form)
     */
    public void rescan(boolean clearLastScan, boolean checkForDeletes, Long... backupSetIds) {
        // An empty list means every set present at this moment; sets added later are not included.
        if (backupSetIds.length == 0) {
            backupSetIds = getBackupSets().stream().map(BackupSet::getId).toArray(Long[]::new);
        }
        log.info("BSM:: Rescan clearLastScan={}, checkForDeletes={}, backupSetIds={}", clearLastScan, checkForDeletes,
                Arrays.toString(backupSetIds));
        for (Long id : backupSetIds) {
            BackupSet set = getBackupSet(id);
            // Ids with no set, for example one removed meanwhile, are skipped silently.
            if (set == null) {
                continue;
            }
            if (clearLastScan) {
                set.clearLastScan();
            }
            if (checkForDeletes) {
                set.setCheckForDeletes(true);
            }
            // scanDueSets passes each queued id to shouldScan as now=true, and the wakeup below
            // runs that pass right away.
            synchronized (scanNow) {
                scanNow.add(id);
            }
        }
        scanWorker.wakeup();
    }

    /**
     * A backup set's file todos were lost (their index broke): the set is scanned again from the start.
     */
    public void errorRescan(Long backupSetId) {
        // clearLastScan=true and checkForDeletes=false: the set's statistics start over, and no
        // deleted-files check is added.
        rescan(true, false, backupSetId);
    }

    public void resetScanStats() {
        for (BackupSet set : getBackupSets()) {
            set.resetScanStats();
        }
    }

    public IScanStats getScanStats(Long backupSetId) {
        BackupSet set = getBackupSet(backupSetId);
        return set != null ? set.getScanStats() : null;
    }

    public void setScanStatsInTarget(Long backupSetId, BackupClientV1 target) {
        BackupSet set = getBackupSet(backupSetId);
        if (set != null) {
            set.setScanStatsInTarget(target);
        }
    }

    /**
     * A file that could not be backed up is checked again after the set's scheduled delay.
     */
    public void addRetry(Long backupSetId, File file) {
        BackupSet set = getBackupSet(backupSetId);
        if (set != null) {
            // The retry is dropped when the set is gone; the delay comes from the set's
            // getScheduledDelay.
            scheduledFileQueueMgr.addRetry(set, file, set.getScheduledDelay());
        }
    }

    public boolean isExcludedForHost(Long backupSetId, Path path) {
        BackupSet set = getBackupSet(backupSetId);
        return set != null && set.isExcludedForHost(path);
    }

    public void flushScheduledFiles(long waitTime) {
        scheduledFileQueueMgr.flushScheduledFiles(waitTime);
    }

    public void updateScheduledFileQueueStats() {
        scheduledFileQueueMgr.updateStats();
    }

    @Override
    public void initialVolumes(Collection<Volume> volumes) {
        // the sets found their paths when they were made
    }

    @Override
    public void changedVolumes(Collection<Volume> added, Collection<Volume> removed) {
        // For each set, removed volumes are applied before added ones. A set whose volumeAdded
        // returns true is queued for a rescan without clearing its last scan or checking for
        // deletes; the watch paths are refreshed once, after all sets.
        for (BackupSet set : getBackupSets()) {
            for (Volume volume : removed) {
                set.volumeRemoved(volume);
            }
            for (Volume volume : added) {
                if (set.volumeAdded(volume)) {
                    rescan(false, false, set.getId());
                }
            }
        }
        scheduledFileQueueMgr.updateWatchPaths();
    }

    public void log() {
        log.info("BackupSetsManager=" + this);
        for (BackupSet set : getBackupSets()) {
            log.info("BackupSetsManager.backupSet=" + set);
        }
        log.info("BackupSetsManager.scheduledFileQueueMgr=" + scheduledFileQueueMgr);
    }

    private BackupSet getBackupSet(Long backupSetId) {
        synchronized (backupSets) {
            return backupSets.get(backupSetId);
        }
    }

    /** In priority order (the config's). */
    private List<BackupSet> getBackupSets() {
        // Copies the values under the lock so callers can iterate, and even change the map,
        // without holding it; sort(null) uses BackupSet's natural ordering.
        List<BackupSet> sets;
        synchronized (backupSets) {
            sets = new ArrayList<>(backupSets.values());
        }
        sets.sort(null);
        return sets;
    }

    /**
     * One pass over the backup sets: each set that is due (or asked for) is scanned, in priority order.
     */
    private void scanDueSets() {
        for (BackupSet set : getBackupSets()) {
            // Both the switch and the global gate are checked before each set, so stopScanner, a
            // lost license or disabled backup ends the pass between sets.
            if (!scannerRunning || getScanOkCode(null) != ScanOkCode.Ok) {
                return;
            }
            boolean now;
            synchronized (scanNow) {
                // The request is taken out of scanNow before shouldScan decides, whether or not
                // the set then scans.
                now = scanNow.remove(set.getId());
            }
            if (set.shouldScan(now)) {
                scanning = true;
                try {
                    set.scan(null);
                } catch (ControlException e) {
                    log.info("BSM:: Scanner stopped: {}", e.toString());
                    return;
                } finally {
                    scanning = false;
                }
            }
        }
    }

    @Override
    public String toString() {
        return "BackupSetsManager[#backupSets=" + backupSets.size() + ", scannerRunning=" + scannerRunning
                + ", scanning=" + scanning + ", watcherRunning=" + isWatcherRunning() + "]";
    }

    final class ScanWorker extends AWorker {

        /**
         * Records a wakeup that came while no one was waiting, so it is not lost: doWork skips the
         * wait when it is set. Guarded by this worker's monitor.
         */
        private boolean woken;

        ScanWorker() {
            super("BackupScanner");
        }

        @Override
        protected void doWork() {
            // Each call does at most one pass, then waits up to SCAN_CHECK_INTERVAL_MS unless
            // woken meanwhile. woken is cleared afterwards, so one wakeup skips at most one wait.
            if (scannerRunning) {
                scanDueSets();
            }
            synchronized (this) {
                try {
                    if (!woken) {
                        wait(SCAN_CHECK_INTERVAL_MS);
                    }
                } catch (InterruptedException e) {
                    // Restores the interrupt status that wait cleared when it threw.
                    Thread.currentThread().interrupt();
                }
                woken = false;
            }
        }

        @Override
        public void wakeup() {
            synchronized (this) {
                woken = true;
                notifyAll();
            }
        }
    }

    public final class ConfigListener {
        /**
         * Every change to the config's backup sets rebuilds the map through updateBackupSets.
         */
        public void handleEvent(BackupConfig.Events.BackupSetsModifiedEvent event) {
            updateBackupSets();
        }
    }
}
