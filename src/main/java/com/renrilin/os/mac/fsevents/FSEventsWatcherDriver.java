/*
 * Drives macOS file watching through the native FSEvents binding and forwards each decoded event
 * to a FileWatcher. The constructor starts a background scan worker and builds the callback that
 * reads native events, optionally rewrites their path case, and either notifies the FileWatcher or
 * enqueues a directory for the worker to scan. startWatching creates the native watcher on first
 * use and adds paths afterwards, while stopWatchingAll and stop remove paths or release it. The
 * set of watched roots is shared with the callback thread, and a memoized disk-to-selection case
 * map is rebuilt whenever the roots change. The callback and scan worker use the FileWatcher and
 * scanner that setFileWatcher installs, so it is expected to run before events arrive.
 */
package com.renrilin.os.mac.fsevents;

import com.renrilin.io.FileUtilityService;
import com.renrilin.io.filewatcher.FileWatcher;
import com.renrilin.io.filewatcher.IFileWatcherDriver;
import com.renrilin.jna.mac.CoreFoundationLibrary;
import com.renrilin.jna.mac.FSEventsLib;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.throttle.IThrottlerInstance;
import com.renrilin.throttle.ThrottlerManager;
import com.renrilin.utils.Os;
import com.renrilin.utils.SystemProperties;
import com.renrilin.utils.properties.DoubleProperty;
import com.renrilin.utils.properties.Property;
import com.renrilin.utils.properties.PropertyContainer;
import com.renrilin.utils.properties.PropertyDescription;
import com.renrilin.utils.properties.TimeProperty;
import com.google.common.base.Suppliers;
import com.google.common.collect.Sets;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.sun.jna.CallbackThreadInitializer;
import com.sun.jna.Native;
import com.sun.jna.Pointer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import net.jcip.annotations.GuardedBy;

public class FSEventsWatcherDriver implements IFileWatcherDriver {

    private static final Logger log = LoggerFactory.getLogger(FSEventsWatcherDriver.class, "FSEvents::");

    private final FSEventsLib lib;

    /**
     * Null until startWatching first creates the native watcher and again after stop; guarded by
     * this instance's lock.
     */
    @GuardedBy("this")
    private FSEventsLib.C42FileWatcher nativeFileWatcher;
    /**
     * Receiver of decoded events; set by setFileWatcher and read from the native callback thread.
     */
    private FileWatcher fileWatcher;
    private FSEventsDirectoryScanner directoryScanner;

    /**
     * Held in a final field so the callback object stays strongly referenced while native code may
     * invoke it, since JNA does not keep callbacks alive by itself.
     */
    final FSEventsLib.c42_file_watcher_callback fileEventCallback;

    /**
     * Queue owned by the scan worker; the callback only offers to it, dropping the path when the
     * queue is full.
     */
    final BlockingQueue<String> pathsToScan;
    /**
     * Absolute paths of the currently watched roots; concurrent because the callback thread reads
     * it while synchronized methods change it.
     */
    final Set<String> watchedPathRoots = Sets.newConcurrentHashSet();

    private final FileUtilityService fileUtilityService;
    private final boolean enableCaseCorrection;
    private final IThrottlerInstance throttlerInstance;

    @GuardedBy("this")
    private Collection<String> exclusions;
    /**
     * Replaced as a whole by invalidateCaseMapCache; volatile so the callback thread sees the
     * newest supplier.
     */
    volatile Supplier<Map<String, String>> diskToSelectionCaseMapping;

    @PropertyContainer
    public static class Config {

        @Property(name = "c42.macos.filewatcher.casemapping.recheck.seconds", defaultValue = "3600", requiresRestart = true)
        @PropertyDescription("The number of seconds to reuse cached value instead of re-checking if filesystem's watched paths have changed case.")
        public static TimeProperty CASEMAPPING_RECHECK = TimeProperty.create(TimeUnit.SECONDS);

        @Property(name = "c42.macos.filewatcher.event.latency.seconds", defaultValue = "5.0", requiresRestart = true)
        @PropertyDescription("How long to wait (in seconds) after an event occurs before forwarding it, which reduces the volume of intermediate events.")
        public static final DoubleProperty EVENT_LATENCY = DoubleProperty.create();
    }

    /**
     * Create a new, unstarted FSEventsWatcherDriver without path case-correction or throttling.
     */
    public FSEventsWatcherDriver() throws UnsatisfiedLinkError, IllegalArgumentException {
        this(false, null);
    }

    /**
     * Create a new, unstarted FSEventsWatcherDriver.  To start watching, call {@link #startWatching(Collection, boolean)}
     *
     * @param enableCaseCorrection a boolean enabling or disabling path case-correction
     * @throws UnsatisfiedLinkError     if the native library cannot be loaded
     * @throws IllegalArgumentException if the operating system is not macOS
     */
    public FSEventsWatcherDriver(boolean enableCaseCorrection, IThrottlerInstance throttlerInstance) throws UnsatisfiedLinkError, IllegalArgumentException {
        // The scan worker gets its own single daemon thread, named after the creating thread, so
        // it does not keep the JVM running.
        this(Executors.newSingleThreadExecutor(new ThreadFactoryBuilder()
                        .setNameFormat(Thread.currentThread().getName() + "-FSEventsWatcherDriverScanWorker-%d")
                        .setDaemon(true).build()),
                FSEventsLib.INSTANCE,
                new FileUtilityService(),
                enableCaseCorrection,
                throttlerInstance,
                SystemProperties.getOs());
    }

    FSEventsWatcherDriver(ExecutorService scanWorkerExecutorService,
                                 FSEventsLib fsEventsLib,
                                 FileUtilityService fileUtilityService,
                                 boolean enableCaseCorrection,
                                 IThrottlerInstance throttlerInstance,
                                 Os os) throws UnsatisfiedLinkError, IllegalArgumentException {
        if (!os.equals(Os.Macintosh)) {
            throw new IllegalArgumentException("macOS is the only supported platform");
        }
        this.lib = Objects.requireNonNull(fsEventsLib);
        this.fileUtilityService = Objects.requireNonNull(fileUtilityService);
        this.enableCaseCorrection = enableCaseCorrection;
        // A null throttler becomes the no-throttle instance, so later code never needs a null
        // check.
        this.throttlerInstance = Objects.requireNonNullElse(throttlerInstance, ThrottlerManager.NO_THROTTLE);

        // The scanner is looked up through a method reference because it does not exist until
        // setFileWatcher runs.
        FSEventsWatcherDriverScanWorker scanWorker =
                new FSEventsWatcherDriverScanWorker(this::getDirectoryScanner);
        pathsToScan = scanWorker.getPathsToScanQueue();
        // The worker is submitted right away, before any native watcher exists.
        Objects.requireNonNull(scanWorkerExecutorService).execute(scanWorker);

        fileEventCallback = (eventsPtr, numEvents) -> {
            // numEvents is narrowed to int for JNA's array read, then each pointer is decoded in
            // order.
            Pointer[] events = eventsPtr.getPointerArray(0, (int) numEvents);
            for (Pointer event : events) {
                // Read the native event struct fields at fixed offsets
                boolean isDirectory = event.getByte(FSEventsLib.FSEventStructOffset.IsDirectory) == 1;
                String originalPath =
                        event.getPointer(FSEventsLib.FSEventStructOffset.Path).getString(0, StandardCharsets.UTF_8.name());
                int eventType = event.getInt(FSEventsLib.FSEventStructOffset.EventType);
                // With case correction on, the memoized map is consulted, which may rebuild itself
                // on this callback thread once its expiry has passed.
                String transformedPath = this.enableCaseCorrection ?
                        getTransformedPath(originalPath, getCaseMap()) :
                        originalPath;

                log.debug(
                        "Received FSEvent callback for path={}, transformedPath={}, isDir={} eventType={}",
                        originalPath,
                        transformedPath,
                        isDirectory,
                        eventType
                );
                switch (eventType) {
                    case FSEventsLib.FSEventType.FILE_CREATED:
                        getFileWatcher().fileCreated(transformedPath, isDirectory);
                        break;
                    case FSEventsLib.FSEventType.FILE_MODIFIED:
                        getFileWatcher().fileModified(transformedPath, isDirectory);
                        break;
                    case FSEventsLib.FSEventType.FILE_DELETED:
                        getFileWatcher().fileDeleted(transformedPath, isDirectory);
                        break;
                    case FSEventsLib.FSEventType.SCAN_DIRECTORY:
                        // Scan requests for a watched root itself are skipped; the comparison
                        // ignores case so a root reported in its on-disk spelling still matches.
                        if (watchedPathRoots.stream().anyMatch(transformedPath::equalsIgnoreCase)) {
                            log.debug(
                                    "Ignoring scan callback for path selection root={}."
                                            + " Any missed events will be detected by the periodic scanner.",
                                    transformedPath
                            );
                            continue;
                        }
                        // Enqueue the scan for the scan worker instead of scanning on this callback thread.
                        log.debug("Received scan directory callback. Enqueueing task to scan path={}", transformedPath);
                        // offer never blocks the native callback thread; on a full queue the path
                        // is only logged and not scanned.
                        if (!pathsToScan.offer(transformedPath)) {
                            log.debug(
                                    "FSEvents unable to perform scan path={} because path queue is full.  "
                                            + "Any missed events will be detected by the periodic scanner.",
                                    transformedPath
                            );
                        }

                        break;
                    case FSEventsLib.FSEventType.ROOT_CHANGED:
                        // The FileWatcher is told first, then the path is checked on disk to
                        // decide whether to also report a file modification.
                        getFileWatcher().rootChanged();
                        boolean isDirOnDisk = fileUtilityService.isDirectory(new File(transformedPath));
                        if (!isDirOnDisk) {
                            log.debug("Received root changed notification for file={}", transformedPath);
                            // A changed root that is a regular file is treated as a modification of that file.
                            getFileWatcher().fileModified(transformedPath, false);

                        } else {
                            log.info("Received root changed notification for path={}", transformedPath);
                        }
                        break;
                    // Dropped events are only logged here; nothing is rescanned by this driver.
                    case FSEventsLib.FSEventType.USER_SPACE_DROPPED_EVENT:
                        log.debug(
                                "FSEventsWatcherDriver dropped one or more events."
                                        + " Any missed events will be detected by the periodic scanner."
                        );
                        break;
                    case FSEventsLib.FSEventType.KERNEL_SPACE_DROPPED_EVENT:
                        log.debug("The kernel dropped one or more events."
                                + " Any missed events will be detected by the periodic scanner."
                        );
                        break;
                    // Unknown codes are logged at warn and otherwise ignored, so the rest of the
                    // batch is still processed.
                    default:
                        log.warn("Unhandled event type from event for path={} isDir={} eventType={}", transformedPath,
                                isDirectory, eventType);
                        break;
                }
            }
        };

        // Arguments mean daemon thread, no detach after each call, and the given thread name for
        // JNA's native callback thread.
        CallbackThreadInitializer cbi = new CallbackThreadInitializer(true, false, "fsevents-callback");
        Native.setCallbackThreadInitializer(fileEventCallback, cbi);
        // Installs the first memoized supplier, which the callback reads as soon as case
        // correction applies.
        invalidateCaseMapCache();
    }

    @Override
    public void setFileWatcher(FileWatcher fileWatcher) {
        this.fileWatcher = fileWatcher;
        // A new scanner is built on each call, bound to this FileWatcher and the throttler; the
        // scan worker reaches it through the supplier passed in the constructor.
        this.directoryScanner = new FSEventsDirectoryScanner(fileWatcher, throttlerInstance);
    }

    private FileWatcher getFileWatcher() {
        return this.fileWatcher;
    }

    @Override
    public synchronized void startWatching(Collection<File> paths, boolean watchSubDirs) throws IllegalArgumentException {
        // Only recursive watching is offered, so false is rejected before any state changes.
        if (!watchSubDirs) {
            throw new IllegalArgumentException("Watching subdirectories is required");
        }

        // A null or empty collection leaves the native watcher and the roots untouched.
        if (paths == null || paths.isEmpty()) {
            log.debug("No paths supplied, not starting or updating watched paths");
            return;
        }

        String[] pathStrings = new String[paths.size()];
        int i = 0;
        for (File f : paths) {
            pathStrings[i++] = f.getAbsolutePath();
        }

        // The first call creates the watcher with the configured latency, later calls add to it;
        // for example startWatching([/A]) then startWatching([/B]) creates with /A and then adds
        // /B.
        if (nativeFileWatcher == null) {
            nativeFileWatcher =
                    lib.c42_file_watcher_create(this.fileEventCallback,
                            pathStrings,
                            pathStrings.length,
                            Config.EVENT_LATENCY.getValueAsPrimitive()
                    );
        } else {
            lib.c42_file_watcher_add_paths(nativeFileWatcher, pathStrings, pathStrings.length);
        }
        // Called on every invocation, including after paths were only added.
        lib.c42_file_watcher_start_watching(nativeFileWatcher);
        // Exclusions set by setExclusions while no watcher existed are applied here, once a
        // watcher exists.
        updateNativeExclusions();

        // Roots are recorded after the native call, and the case cache is reset so the next lookup
        // includes the new roots.
        watchedPathRoots.addAll(
                paths.stream().map(File::getAbsolutePath).collect(Collectors.toSet()));
        invalidateCaseMapCache();
    }

    @Override
    public synchronized void stopWatchingAll(Collection<File> paths) {
        String[] pathStrings = new String[paths.size()];
        int i = 0;
        for (File f : paths) {
            pathStrings[i++] = f.getAbsolutePath();
        }
        // Roots are removed from the set even when no native watcher exists.
        if (nativeFileWatcher != null) {
            lib.c42_file_watcher_remove_paths(nativeFileWatcher, pathStrings, pathStrings.length);
        }
        watchedPathRoots.removeAll(paths.stream().map(File::getAbsolutePath).collect(Collectors.toSet()));
        invalidateCaseMapCache();
    }

    @Override
    public synchronized void stop() {
        // Stops the stream, releases the handle with CFRelease and clears the field so a later
        // startWatching creates a fresh watcher; a second stop does nothing.
        if (nativeFileWatcher != null) {
            lib.c42_file_watcher_stop_watching(nativeFileWatcher);
            CoreFoundationLibrary.INSTANCE.CFRelease(nativeFileWatcher.getPointer());
            nativeFileWatcher = null;
            fileWatcher.finished();
        }
    }

    public synchronized void wakeup() {
        // fsevents backend has no wakeup mechanism
    }

    @Override
    public synchronized void setExclusions(Collection<String> exclusions) {
        // The collection is stored as given and is applied again by each later startWatching.
        this.exclusions = exclusions;
        updateNativeExclusions();
    }

    private synchronized void updateNativeExclusions() {
        if (nativeFileWatcher != null) {
            // A null or empty collection clears native exclusions by passing null and a count of
            // zero.
            if (exclusions != null && !exclusions.isEmpty()) {
                log.debug("Setting native file watcher exclusions={}", exclusions);
                lib.c42_file_watcher_set_exclusions(
                        nativeFileWatcher,
                        exclusions.toArray(new String[0]),
                        exclusions.size());
            } else {
                log.debug("Clearing native file watcher exclusions");
                lib.c42_file_watcher_set_exclusions(nativeFileWatcher, null, 0);
            }
        } else {
            log.debug("Unable to update exclusions, native file watcher is null");
        }
    }

    @Override
    public void watchDirectory(File dir) {
        // no op for this driver
    }

    private FSEventsDirectoryScanner getDirectoryScanner() {
        return directoryScanner;
    }

    /**
     * Package-private hook replacing the scanner that setFileWatcher built; the scan worker sees
     * the replacement on its next lookup.
     */
    void setDirectoryScanner(FSEventsDirectoryScanner directoryScanner) {
        this.directoryScanner = directoryScanner;
    }

    @Override
    protected void finalize() {
        // Releases the native watcher like stop, but does not notify the FileWatcher.
        if (nativeFileWatcher != null) {
            lib.c42_file_watcher_stop_watching(nativeFileWatcher);
            CoreFoundationLibrary.INSTANCE.CFRelease(nativeFileWatcher.getPointer());
            nativeFileWatcher = null;
        }
    }

    /**
     * Returns the on-disk spelling only when it differs from the absolute path by case alone:
     * /Users/x/docs stored as /Users/x/Docs yields /Users/x/Docs, while identical paths or any
     * other difference yield empty, the latter also logged.
     */
    Optional<String> getCorrectedCaseOnDisk(File file) {
        String absolutePath = file.getAbsolutePath();
        String correctedPath = fileUtilityService.getPathOnDisk(file);

        if (!absolutePath.equals(correctedPath)) {
            if (absolutePath.equalsIgnoreCase(correctedPath)) {
                return Optional.of(correctedPath);
            } else {
                // Should never happen
                log.warn(
                        "getPathOnDisk returned unexpected value.  "
                                + "expecting path={} and correctedPath={} to differ only by case",
                        absolutePath,
                        correctedPath
                );
            }
        }
        return Optional.empty();
    }

    /**
     * Transform paths reported by the operating system into the case chosen in the path selection.
     */
    static String getTransformedPath(String eventPath, Map<String, String> diskToSelectionCaseMapping) {
        // Returns at the first key that prefixes the event path; for example key /Users/x/Docs
        // mapped to /Users/x/docs turns /Users/x/Docs/a.txt into /Users/x/docs/a.txt. A map from
        // caseMappingImpl is a HashMap, so its iteration order is unspecified.
        for (Map.Entry<String, String> entry : diskToSelectionCaseMapping.entrySet()) {
            String pathOnDisk = entry.getKey();
            String selectionPath = entry.getValue();

            if (eventPath.startsWith(pathOnDisk)) {
                // Replace only the leading disk path; the rest of the event path is kept as reported.
                String transformedPath = selectionPath + eventPath.substring(pathOnDisk.length());
                log.debug("Correcting path case from eventPath={} into transformedPath={}", eventPath,
                        transformedPath);
                return transformedPath;
            }
        }
        // With no matching prefix the event path is returned unchanged, as it also is for an empty
        // map.
        return eventPath;
    }

    /**
     * Maps the on-disk spelling to the selection spelling for each root whose case differs; roots
     * whose case already matches get no entry, so an empty map means no rewriting.
     */
    private Map<String, String> caseMappingImpl() {
        Map<String, String> caseMap = new HashMap<>();

        synchronized (watchedPathRoots) {
            for (String root : watchedPathRoots) {
                File path = new File(root);
                Optional<String> caseCorrectedPath = getCorrectedCaseOnDisk(path);
                if (caseCorrectedPath.isPresent()) {
                    log.debug(
                            "Detected case mismatch between file system and path selection. "
                                    + " Creating mapping between pathOnDisk={} and pathSelection={}",
                            caseCorrectedPath.get(),
                            path.getAbsolutePath()
                    );
                    caseMap.put(caseCorrectedPath.get(), path.getAbsolutePath());
                }
            }
        }
        // Wrapped as unmodifiable because the same map is handed to the callback thread until the
        // cache expires.
        return Collections.unmodifiableMap(caseMap);
    }

    Map<String, String> getCaseMap() {
        // May trigger a rebuild that checks the disk for every root when the memoized value has
        // expired.
        return diskToSelectionCaseMapping.get();
    }

    private void invalidateCaseMapCache() {
        // Discards any cached map; the new supplier computes lazily on first get and again after
        // the recheck interval, so the default of 3600 seconds becomes 3,600,000 ms.
        diskToSelectionCaseMapping =
                Suppliers.memoizeWithExpiration(this::caseMappingImpl, Config.CASEMAPPING_RECHECK.getMillis(),
                        TimeUnit.MILLISECONDS);
    }
}
