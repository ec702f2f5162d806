/*
 * The volume set is taken in the constructor, replaced on start, and replaced again about every
 * ten seconds by check() on the watcher thread. Handlers live in a copy-on-write list, so they can
 * be added or removed while check() iterates over them. start and stop are synchronized over the
 * single thread field, and a stopped watcher can be started again with a new thread.
 */
package com.renrilin.os;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Watches the mounted volumes (RootPaths.getRootFiles()) from a daemon thread and tells its handlers which volumes
 * were added or removed. Each handler gets the volumes first seen when it is added after start, or on start.
 */
public class VolumeWatcher {

	private static final Logger log = Logger.getLogger(VolumeWatcher.class.getName());

	private static final long CHECK_INTERVAL = 10 * 1000L;

	/**
	 * Told about the volumes.
	 */
	public interface IVolumeHandler {

		public void initialVolumes(Collection<Volume> volumes);

		public void changedVolumes(Collection<Volume> added, Collection<Volume> removed);
	}

	private final List<IVolumeHandler> handlers = new CopyOnWriteArrayList<IVolumeHandler>();

	/**
	 * This is volatile so getCachedVolumes and log on other threads see the set check() last
	 * stored. Each check replaces the set rather than changing it.
	 */
	private volatile Set<Volume> volumes = new LinkedHashSet<Volume>(RootPaths.getRootFiles());

	private Thread thread;

	public void addHandler(IVolumeHandler handler) {
		handlers.add(handler);
		// A handler added before start gets nothing here; start sends it the volumes later.
		if (isRunning()) {
			handler.initialVolumes(getCachedVolumes());
		}
	}

	public void removeHandler(IVolumeHandler handler) {
		handlers.remove(handler);
	}

	/**
	 * The volumes seen at the last check.
	 */
	public Collection<Volume> getCachedVolumes() {
		// Returns a copy so a handler cannot change the watcher's set.
		return new ArrayList<Volume>(volumes);
	}

	public synchronized boolean isRunning() {
		return thread != null;
	}

	public synchronized void start() {
		if (thread != null) {
			return;
		}
		volumes = new LinkedHashSet<Volume>(RootPaths.getRootFiles());
		for (IVolumeHandler handler : handlers) {
			handler.initialVolumes(getCachedVolumes());
		}
		// The loop sleeps before each check, so the first change is seen about ten seconds after
		// start. An interrupt during the sleep ends the thread, and one arriving during check()
		// ends it at the next loop test.
		thread = new Thread("VolumeWatcher") {
			@Override
			public void run() {
				while (!isInterrupted()) {
					try {
						Thread.sleep(CHECK_INTERVAL);
					} catch (InterruptedException e) {
						break;
					}
					check();
				}
			}
		};
		thread.setDaemon(true);
		thread.start();
	}

	public synchronized void stop() {
		if (thread != null) {
			thread.interrupt();
			thread = null;
		}
	}

	/**
	 * Compare the volumes mounted now with those last seen, and tell the handlers of any change.
	 */
	void check() {
		Set<Volume> current = new LinkedHashSet<Volume>(RootPaths.getRootFiles());
		// Example: previous {/, /Volumes/A} and current {/, /Volumes/B} give added [B] and removed
		// [A]. The new set is stored before any handler runs, so a handler failure does not make
		// the next check report the same change again.
		Set<Volume> previous = volumes;
		List<Volume> added = new ArrayList<Volume>(current);
		added.removeAll(previous);
		List<Volume> removed = new ArrayList<Volume>(previous);
		removed.removeAll(current);
		volumes = current;
		if (!added.isEmpty() || !removed.isEmpty()) {
			log.info("Volumes changed. added=" + added + ", removed=" + removed);
			for (IVolumeHandler handler : handlers) {
				// A handler that throws is logged and skipped, so the other handlers are still
				// told.
				try {
					handler.changedVolumes(added, removed);
				} catch (Throwable e) {
					log.log(Level.WARNING, "Exception in volume handler " + handler + ", e=" + e, e);
				}
			}
		}
	}

	public void log() {
		log.info("VolumeWatcher[running = " + isRunning() + ", volumes = " + volumes + ", #handlers = " + handlers.size() + "]");
	}
}
