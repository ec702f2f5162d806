/*
 * Keeps inotify watches on directory trees and turns their events into calls on the file watcher.
 * startWatching registers each root, deep or flat, through watch, which walks the tree and records
 * every key with its directory in watchedDirs, then starts the event thread once. takeEvents maps
 * each ready key back to its directory, reports creations, changes and deletions, and registers
 * accepted new subdirectories along the way. watchedDirs is shared by the callers' threads and the
 * event thread, hence the concurrent map. setFileWatcher must come before watching starts, because
 * takeEvents and stop call the watcher directly.
 */
package com.renrilin.jna.inotify;

import com.renrilin.io.filewatcher.FileWatcher;
import com.renrilin.io.filewatcher.IFileWatcherDriver;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

import java.io.File;
import java.io.IOException;
import java.nio.file.ClosedWatchServiceException;
import java.nio.file.FileSystems;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

/**
 * The Linux file watcher driver, over inotify (through the JDK's WatchService, which on Linux is inotify). Inotify
 * watches one directory at a time, so the driver watches each watched path, and with its subdirectories each
 * directory beneath that the rules accept (a directory the rules refuse is left out with all it holds), each
 * directory a scan reports, and each new directory the rules accept as it comes. One daemon thread reports the
 * changes to the file watcher. Changes lost when the kernel's queue overflowed are found by the next scan.
 */
public class JNAInotifyFileWatcherDriver implements IFileWatcherDriver {

	private static final Logger log = LoggerFactory.getLogger(JNAInotifyFileWatcherDriver.class);

	private final Predicate<File> rules;
	private final WatchService watchService;
	/**
	 * Maps each inotify key to the directory it watches, so an event's relative name can be
	 * resolved; removing an entry is how stopWatchingAll and a dead key end a watch.
	 */
	private final Map<WatchKey, Path> watchedDirs = new ConcurrentHashMap<>();
	/**
	 * Roots watched without subdirectories; a directory created directly in one of them is
	 * reported but not watched.
	 */
	private final Set<Path> flatRoots = ConcurrentHashMap.newKeySet();
	private volatile FileWatcher fileWatcher;
	/**
	 * Created on the first startWatching and never again; it is only touched under the method's
	 * lock.
	 */
	private Thread eventThread;

	/**
	 * @param rules which directories beneath a watched path to watch
	 * @throws IOException when inotify cannot be set up
	 */
	public JNAInotifyFileWatcherDriver(Predicate<File> rules) throws IOException {
		this.rules = rules;
		this.watchService = FileSystems.getDefault().newWatchService();
	}

	@Override
	public void setFileWatcher(FileWatcher fileWatcher) {
		this.fileWatcher = fileWatcher;
	}

	@Override
	public synchronized void startWatching(Collection<File> paths, boolean watchSubDirs) {
		for (File path : paths) {
			if (path.isDirectory()) {
				if (watchSubDirs) {
					// A root watched again decides afresh: a deep call removes a flat mark left by
					// an earlier call, and a flat call sets it.
					flatRoots.remove(path.toPath());
				} else {
					flatRoots.add(path.toPath());
				}
				watch(path.toPath(), watchSubDirs);
			} else {
				log.debug("Path is not a directory, not watching. path={}", path);
			}
		}
		if (eventThread == null) {
			eventThread = new Thread(this::takeEvents, "InotifyFileWatcher");
			eventThread.setDaemon(true);
			eventThread.start();
		}
	}

	private void watch(Path dir, boolean subDirs) {
		try {
			Files.walkFileTree(dir, new SimpleFileVisitor<Path>() {
				@Override
				public FileVisitResult preVisitDirectory(Path d, BasicFileAttributes attrs) {
					// The root is always registered, even if the rules would refuse it; every
					// other directory must pass the rules, and a refused one is skipped with all
					// it holds.
					if (!d.equals(dir) && !rules.test(d.toFile())) {
						return FileVisitResult.SKIP_SUBTREE;
					}
					try {
						watchedDirs.put(d.register(watchService, StandardWatchEventKinds.ENTRY_CREATE,
								StandardWatchEventKinds.ENTRY_DELETE, StandardWatchEventKinds.ENTRY_MODIFY), d);
					} catch (IOException | ClosedWatchServiceException e) {
						log.warn("Unable to watch directory. dir={}, reason={}", d, e.toString());
						// A directory that cannot be registered is not descended into either, so
						// its subdirectories stay unwatched until a later call watches them.
						return FileVisitResult.SKIP_SUBTREE;
					}
					// Flat watching registers only the root and skips its subtree right after, so
					// /a containing /a/b gets one key.
					return subDirs ? FileVisitResult.CONTINUE : FileVisitResult.SKIP_SUBTREE;
				}

				@Override
				public FileVisitResult visitFileFailed(Path file, IOException e) {
					// An unreadable entry is logged and passed over, so one bad directory does not
					// end the walk.
					log.debug("Unable to read directory, not watching. path={}", file);
					return FileVisitResult.CONTINUE;
				}
			});
		} catch (IOException e) {
			log.warn("Unable to watch directory. dir={}", dir, e);
		}
	}

	@Override
	public synchronized void stopWatchingAll(Collection<File> paths) {
		for (File path : paths) {
			Path root = path.toPath();
			// Cancels every key whose directory lies under the root, compared by whole name
			// elements: root /a drops /a and /a/b but not /ab.
			watchedDirs.entrySet().removeIf(entry -> {
				if (entry.getValue().startsWith(root)) {
					entry.getKey().cancel();
					return true;
				}
				return false;
			});
		}
	}

	/**
	 * Closes inotify (the event thread ends) and tells the file watcher it is finished.
	 */
	@Override
	public synchronized void stop() {
		try {
			// Closing makes the event thread's blocked take throw ClosedWatchServiceException, on
			// which the thread returns.
			watchService.close();
		} catch (IOException e) {
			log.warn("Unable to close the inotify watch service", e);
		}
		watchedDirs.clear();
		fileWatcher.finished();
	}

	@Override
	public void wakeup() {
	}

	@Override
	public void watchDirectory(File dir) {
		// Registers the directory alone, without its subdirectories, unless a key already maps to
		// it; containsValue scans every entry.
		if (!watchedDirs.containsValue(dir.toPath())) {
			watch(dir.toPath(), false);
		}
	}

	private void takeEvents() {
		while (true) {
			WatchKey key;
			try {
				// Blocks until a key has events; a closed service or an interrupt ends the thread.
				key = watchService.take();
			} catch (InterruptedException | ClosedWatchServiceException e) {
				return;
			}
			// Null when the key was cancelled or removed after its events were queued.
			Path dir = watchedDirs.get(key);
			for (WatchEvent<?> event : key.pollEvents()) {
				// An overflow, or a key no longer in the map, gives no path to report, so the
				// change is left to the next scan.
				if (event.kind() == StandardWatchEventKinds.OVERFLOW || dir == null) {
					log.warn("Inotify lost changes, the next scan finds them. dir={}", dir);
					continue;
				}
				Path path = dir.resolve((Path) event.context());
				// Checked now and without following links, so an entry deleted before this check
				// reads as not a directory, and a symlink to a directory counts as a file.
				boolean isDir = Files.isDirectory(path, LinkOption.NOFOLLOW_LINKS);
				if (event.kind() == StandardWatchEventKinds.ENTRY_CREATE) {
					// A new directory under a deep-watched directory is registered with its whole
					// accepted tree, so directories made inside it before registration are still
					// watched.
					if (isDir && !flatRoots.contains(dir) && rules.test(path.toFile())) {
						watch(path, true);
					}
					fileWatcher.fileCreated(path.toString(), isDir);
				} else if (event.kind() == StandardWatchEventKinds.ENTRY_MODIFY) {
					fileWatcher.fileModified(path.toString(), isDir);
				} else {
					// The remaining kind is ENTRY_DELETE; a deleted entry cannot be examined, so
					// null is passed for its type.
					fileWatcher.fileDeleted(path.toString(), null);
				}
			}
			// reset re-arms the key for further events; false means the key is invalid, because
			// its directory is gone or the key was cancelled, so its entry is dropped.
			if (!key.reset()) {
				watchedDirs.remove(key);
			}
		}
	}
}
