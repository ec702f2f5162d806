package com.renrilin.os.mac.fsevents;

import com.renrilin.io.FileUtilityService;
import com.renrilin.io.filewatcher.FileWatcher;
import com.renrilin.io.filewatcher.IFileWatcherDriver;
import com.renrilin.jna.mac.CoreFoundationLibrary;
import com.renrilin.jna.mac.FSEventsLib;
import com.renrilin.jna.mac.MacNetworkMountPointLib;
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

	@PropertyContainer
	public static class Config {
		// 60m * (60s / m) = 3,600s
		@Property(name = "c42.macos.filewatcher.casemapping.recheck.seconds", defaultValue = "3600",
			requiresRestart = true)
		@PropertyDescription(
			"The number of seconds to reuse cached value instead of re-checking if filesystem's watched paths have changed case.")
		public static TimeProperty CASEMAPPING_RECHECK = TimeProperty.create(TimeUnit.SECONDS);

		@Property(name = "c42.macos.filewatcher.event.latency.seconds", defaultValue = "5.0", requiresRestart = true)
		@PropertyDescription(
			"How long to wait (in seconds) after an event occurs before forwarding it, which reduces the volume of intermediate events.")
		public static final DoubleProperty EVENT_LATENCY = DoubleProperty.create();
	}

	// JNA Wrappers around fsevents dylib
	private final FSEventsLib lib;

	@GuardedBy("this")
	private FSEventsLib.C42FileWatcher nativeFileWatcher;

	private FileWatcher fileWatcher;

	// Directory scanner used by the scan worker
	private FSEventsDirectoryScanner directoryScanner;

	// callback invoked from fsevents dylib when file system events happen
	final FSEventsLib.c42_file_watcher_callback fileEventCallback;

	// Queue of path scan requests into FSEventsWatcherDriverScanWorker
	final BlockingQueue<String> pathsToScan;

	final Set<String> watchedPathRoots = Sets.newConcurrentHashSet();

	private final FileUtilityService fileUtilityService;
	private final boolean enableCaseCorrection;
	private final IThrottlerInstance throttlerInstance;
	private final MacNetworkMountPointLib networkMountPointLib;

	@GuardedBy("this")
	private Collection<String> exclusions;

	// Memoized supplier of the disk to selection case mapping, so that the file system isn't queried
	// for every file event. This memoization supplier has a configurable expiration.
	volatile Supplier<Map<String, String>> diskToSelectionCaseMapping;

	public FSEventsWatcherDriver(
		boolean enableCaseCorrection,
		IThrottlerInstance throttlerInstance) throws UnsatisfiedLinkError, IllegalArgumentException {
		// The worker thread is a daemon, so it never holds up JVM exit. Its name carries the
		// creating thread's name to tell drivers apart.
		this(
			Executors.newSingleThreadExecutor(
				new ThreadFactoryBuilder()
					.setNameFormat(Thread.currentThread().getName() + "-FSEventsWatcherDriverScanWorker-%d")
					.setDaemon(true)
					.build()),
			FSEventsLib.INSTANCE,
			new FileUtilityService(),
			enableCaseCorrection,
			throttlerInstance,
			SystemProperties.getOs(),
			MacNetworkMountPointLib.INSTANCE);
	}

	FSEventsWatcherDriver(
		ExecutorService scanWorkerExecutorService,
		FSEventsLib fsEventsLib,
		FileUtilityService fileUtilityService,
		boolean enableCaseCorrection,
		IThrottlerInstance throttlerInstance,
		Os os,
		MacNetworkMountPointLib macNetworkMountPointLib) throws UnsatisfiedLinkError, IllegalArgumentException {
		// This check runs before anything else, so no scan worker thread is started on other
		// platforms.
		if (!os.equals(Os.Macintosh)) {
			throw new IllegalArgumentException("macOS is the only supported platform");
		}

		lib = Objects.requireNonNull(fsEventsLib);
		this.fileUtilityService = Objects.requireNonNull(fileUtilityService);
		this.enableCaseCorrection = enableCaseCorrection;
		// A null throttler falls back to no throttling instead of failing.
		this.throttlerInstance = Objects.requireNonNullElse(throttlerInstance, ThrottlerManager.NO_THROTTLE);

		// Set up a background scan worker that scans the paths queued by scan events.
		final FSEventsWatcherDriverScanWorker scanWorker = new FSEventsWatcherDriverScanWorker(this::getDirectoryScanner);
		// The callback offers paths into this queue, and the worker takes them out.
		this.pathsToScan = scanWorker.getPathsToScanQueue();
		Objects.requireNonNull(scanWorkerExecutorService).execute(scanWorker);
		this.networkMountPointLib = macNetworkMountPointLib;

		// NB: FSEventsLib calls fileEventCallback from a thread created by the native code.
		fileEventCallback = (eventsPtr, numEvents) -> {
			// convert raw eventPtr pointers to list of Pointer objects
			final Pointer[] events = eventsPtr.getPointerArray(0, (int) numEvents);

			// loop through each native event
			for (final Pointer event : events) {

				// These offsets must match the native event struct layout exactly. Changing either
				// side without the other misreads every event.
				final boolean isDirectory = event.getByte(8) == 1;
				final String originalPath = event.getPointer(0).getString(0, StandardCharsets.UTF_8.name());
				final int eventType = event.getInt(12);

				// Case correction reads the memoized map, so the disk is not queried once per
				// event.
				final String transformedPath =
					enableCaseCorrection ? getTransformedPath(originalPath, getCaseMap()) : originalPath;

				log.debug("Received FSEvent callback for path={}, transformedPath={}, isDir={} eventType={}",
					originalPath, transformedPath, isDirectory, eventType);

				switch (eventType) {
					case 0: // created
						getFileWatcher().fileCreated(transformedPath, isDirectory);
						break;
					case 1: // modified
						getFileWatcher().fileModified(transformedPath, isDirectory);
						break;
					case 2: // deleted
						getFileWatcher().fileDeleted(transformedPath, isDirectory);
						break;
					case 3: // directory must be scanned
						/*
						 * Scans for watched path roots and for network mount points are skipped.
						 * The pathsToScan queue is bounded in size, so if it is full, the path is dropped with the
						 * expectation that the periodic scanner will catch any missing changes.
						 */
						if (watchedPathRoots.stream().anyMatch(transformedPath::equalsIgnoreCase)) {
							log.debug(
								"Ignoring scan callback for path selection root={}. "
									+ "Any missed events will be detected by the periodic scanner.",
								transformedPath);
							break;
						}
						if (networkMountPointLib.cp_is_network_mount_point(transformedPath)) {
							log.debug("Ignoring scan callback for network mount point={}", transformedPath);
							break;
						}
						log.debug("Received scan directory callback. Enqueueing task to scan path={}", transformedPath);

						// offer never blocks, so the native callback thread is not stalled by a
						// slow scan worker.
						if (!pathsToScan.offer(transformedPath)) {
							log.debug(
								"FSEvents unable to perform scan path={} because path queue is full.  "
									+ "Any missed events will be detected by the periodic scanner.",
								transformedPath);
						}

						break;
					case 4: // root changed
						// The watcher is told about the root change before the disk is checked. If
						// the path is no longer a directory on disk, it is also reported as a
						// modified file.
						getFileWatcher().rootChanged();

						final boolean isDirOnDisk = fileUtilityService.isDirectory(fileUtilityService.newFile(transformedPath));
						if (!isDirOnDisk) {
							log.debug("Received root changed notification for file={}", transformedPath);
							getFileWatcher().fileModified(transformedPath, false);
						} else {
							log.info("Received root changed notification for path={}", transformedPath);
						}
						break;
					case 5: // events dropped by the dylib
						log.debug("FSEventsWatcherDriver dropped one or more events. "
							+ "Any missed events will be detected by the periodic scanner.");

						break;
					case 6: // events dropped by the kernel
						log.debug("The kernel dropped one or more events. "
							+ "Any missed events will be detected by the periodic scanner.");

						break;
					default:
						log.warn("Unhandled event type from event for "
							+ "path={} isDir={} eventType={}", transformedPath, isDirectory, eventType);
				}
			}
		};

		// The native callback thread stays attached to the JVM as a named daemon, so it is not
		// re-attached for every callback and does not block JVM exit.
		var cbi = new CallbackThreadInitializer(true, false, "fsevents-callback");
		Native.setCallbackThreadInitializer(this.fileEventCallback, cbi);

		// The case map supplier must be non-null before any callback calls getCaseMap.
		invalidateCaseMapCache();
	}

	/**
	 * Callbacks call getFileWatcher without a null check, so this must run before startWatching.
	 */
	public void setFileWatcher(FileWatcher fileWatcher) {
		this.fileWatcher = fileWatcher;

		// Directory scans need a non-null fileWatcher
		this.directoryScanner = new FSEventsDirectoryScanner(fileWatcher, throttlerInstance);
	}

	private FileWatcher getFileWatcher() {
		return fileWatcher;
	}

	@Override
	public synchronized void startWatching(Collection<File> paths, boolean watchSubDirs)
		throws IllegalArgumentException {
		if (!watchSubDirs) {
			throw new IllegalArgumentException("Watching subdirectories is required");
		}

		// A null or empty list leaves the native watcher, the exclusions and the watched roots
		// unchanged.
		if (paths == null || paths.isEmpty()) {
			log.debug("No paths supplied, not starting or updating watched paths");

			return;
		}

		final String[] pathStrings = new String[paths.size()];
		int i = 0;
		for (File f : paths) {
			pathStrings[i++] = f.getAbsolutePath();
		}

		// The first call creates the native watcher with the configured latency. Later calls add
		// paths to that same watcher, so the latency is read only once.
		if (nativeFileWatcher == null) {
			nativeFileWatcher =
				lib.c42_file_watcher_create(fileEventCallback, pathStrings, pathStrings.length,
					Config.EVENT_LATENCY.getValueAsPrimitive());
		} else {
			lib.c42_file_watcher_add_paths(nativeFileWatcher, pathStrings, pathStrings.length);
		}

		// Start is called again after every add, not only after creation.
		lib.c42_file_watcher_start_watching(nativeFileWatcher);
		// setExclusions skips the native call while no watcher exists, so exclusions set earlier
		// are applied here.
		updateNativeExclusions();

		watchedPathRoots.addAll(paths.stream().map(File::getAbsolutePath).collect(Collectors.toSet()));
		// The case map is rebuilt lazily on the next event so that it covers the new roots.
		invalidateCaseMapCache();
	}

	@Override
	public synchronized void stopWatchingAll(Collection<File> paths) {
		// Unlike startWatching, this requires paths to be non-null.
		final String[] pathStrings = new String[paths.size()];
		int i = 0;
		for (File f : paths) {
			pathStrings[i++] = f.getAbsolutePath();
		}

		if (nativeFileWatcher != null) {
			lib.c42_file_watcher_remove_paths(nativeFileWatcher, pathStrings, pathStrings.length);
		}

		// Roots are removed even when no native watcher was ever created.
		watchedPathRoots.removeAll(paths.stream().map(File::getAbsolutePath).collect(Collectors.toSet()));
		invalidateCaseMapCache();
	}

	@Override
	public synchronized void stop() {
		if (nativeFileWatcher != null) {
			lib.c42_file_watcher_stop_watching(nativeFileWatcher);

			// The pointer is released after watching stops. Clearing the field lets a later
			// startWatching create a fresh watcher.
			CoreFoundationLibrary.INSTANCE.CFRelease(nativeFileWatcher.getPointer());
			nativeFileWatcher = null;
			// The file watcher is told it has finished only when a native watcher existed.
			fileWatcher.finished();
		}
	}

	@Override
	public synchronized void wakeup() {
		// no-op
	}

	@Override
	public synchronized void setExclusions(Collection<String> exclusions) {
		this.exclusions = exclusions;
		updateNativeExclusions();
	}

	private synchronized void updateNativeExclusions() {
		if (nativeFileWatcher != null) {
			if (exclusions == null || exclusions.isEmpty()) {
				log.debug("Clearing native file watcher exclusions");
				// A null array with count 0 clears all native exclusions.
				lib.c42_file_watcher_set_exclusions(nativeFileWatcher, null, 0);
			} else {
				log.debug("Setting native file watcher exclusions={}", exclusions);

				lib.c42_file_watcher_set_exclusions(nativeFileWatcher, exclusions.toArray(new String[0]),
					exclusions.size());
			}
		} else {
			log.debug("Unable to update exclusions, native file watcher is null");
		}
	}

	/**
	 * Returns null until setFileWatcher or setDirectoryScanner has run.
	 */
	private FSEventsDirectoryScanner getDirectoryScanner() {
		return directoryScanner;
	}

	// Replaces the directory scanner
	void setDirectoryScanner(FSEventsDirectoryScanner directoryScanner) {
		this.directoryScanner = directoryScanner;
	}

	/**
	 * Directory specific watches are not supported on OSX.  No action to take.
	 */
	@Override
	public void watchDirectory(File dir) {
		// no-op
	}

	/**
	 * Returns the path as stored on disk when it differs from the file's path only by case.
	 */
	Optional<String> getCorrectedCaseOnDisk(File file) {
		final String absolutePath = file.getAbsolutePath();
		final String correctedPath = fileUtilityService.getPathOnDisk(file);

		// Returns empty both when the paths match exactly and when they differ by more than case.
		if (absolutePath.equals(correctedPath)) {
			// No difference
			return Optional.empty();
		}

		// The paths differ only by case
		if (absolutePath.equalsIgnoreCase(correctedPath)) {
			return Optional.of(correctedPath);
		}
		// Unexpected condition: the paths differ by more than case
		log.warn(
			"getPathOnDisk returned unexpected value.  expecting "
				+ "path={} and correctedPath={} to differ only by case",
			absolutePath,
			correctedPath);

		return Optional.empty();
	}

	/**
	 * Replaces the first matching on-disk path prefix of the event path with its selection path.
	 */
	static String getTransformedPath(final String eventPath, final Map<String, String> diskToSelectionCaseMapping) {

		for (Map.Entry<String, String> entry : diskToSelectionCaseMapping.entrySet()) {
			final String pathOnDisk = entry.getKey();
			final String selectionPath = entry.getValue();

			// The prefix match is case-sensitive, and map iteration order decides which key wins
			// when several match. For example, with {"/Users/x/Docs" -> "/Users/x/docs"}, the
			// event path "/Users/x/Docs/a.txt" becomes "/Users/x/docs/a.txt".
			if (eventPath.startsWith(pathOnDisk)) {
				final String transformedPath = selectionPath + eventPath.substring(pathOnDisk.length());
				log.debug("Correcting path case from eventPath={} into transformedPath={}", eventPath, transformedPath);

				return transformedPath;
			}
		}

		// Return the original path unchanged
		return eventPath;
	}

	/**
	 * Maps on-disk paths to the selected watched roots whose case differs from them.
	 */
	private Map<String, String> caseMappingImpl() {
		final Map<String, String> diskToSelectionCaseMapping = new HashMap<>();

		// Manual synchronization of the concurrent set while iterating
		synchronized (watchedPathRoots) {
			for (String root : watchedPathRoots) {
				final File path = fileUtilityService.newFile(root);
				final Optional<String> caseCorrectedPath = getCorrectedCaseOnDisk(path);

				if (caseCorrectedPath.isPresent()) {
					log.debug("Detected case mismatch between file system and path selection.  "
							+ "Creating mapping between pathOnDisk={} and pathSelection={}",
						caseCorrectedPath.get(),
						path.getAbsolutePath());

					// Keys are on-disk paths because events arrive in on-disk case. Values are the
					// selection paths they are rewritten to.
					diskToSelectionCaseMapping.put(caseCorrectedPath.get(), path.getAbsolutePath());
				}
			}
		}

		// The map is read concurrently by callback threads and is never modified after it is
		// built.
		return Collections.unmodifiableMap(diskToSelectionCaseMapping);
	}

	Map<String, String> getCaseMap() {
		return diskToSelectionCaseMapping.get();
	}

	// Replaces the memoized case mapping so it is recomputed on next use
	private void invalidateCaseMapCache() {
		// The field is replaced rather than cleared, and it is volatile, so callback threads pick
		// up the new supplier. With the default of 3600 seconds, entries expire after 3,600,000
		// ms.
		diskToSelectionCaseMapping = Suppliers.memoizeWithExpiration(
			this::caseMappingImpl,
			Config.CASEMAPPING_RECHECK.getMillis(),
			TimeUnit.MILLISECONDS);
	}
}
