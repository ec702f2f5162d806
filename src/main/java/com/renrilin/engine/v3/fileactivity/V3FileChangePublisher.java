/*
 * Extends the file change publisher with a second Publisher for scan events. Every listener added
 * or removed is applied to both publishers, so one registration reaches both the driver's change
 * events and FileScannedEvent. Scans call fileScanned for each path they find and watchDirectory
 * for the directories, which go to the driver.
 */
package com.renrilin.engine.v3.fileactivity;

import com.renrilin.event.IEvent;
import com.renrilin.event.IListener;
import com.renrilin.event.Publisher;
import com.renrilin.io.filewatcher.FileChangePublisher;
import com.renrilin.io.filewatcher.IFileWatcherDriver;
import com.renrilin.io.filewatcher.events.AFileChangeEvent;
import com.renrilin.keys.PlanUid;

import java.io.File;
import java.util.Optional;

/**
 * The v3 engine's file change publisher: besides the changes its driver reports, it sends each path a scan finds
 * (as a {@link FileScannedEvent}, with the plan scanned, if any) to its listeners, and has the driver watch the
 * directories a scan finds.
 */
public class V3FileChangePublisher extends FileChangePublisher {

	/**
	 * Kept separate from the superclass's publisher; the overrides below keep the two listener
	 * sets the same.
	 */
	private final Publisher scanPublisher = new Publisher();

	public V3FileChangePublisher(IFileWatcherDriver driver) {
		super(driver);
	}

	@Override
	public void addListener(IListener listener, Class<? extends IEvent> eventClass) {
		super.addListener(listener, eventClass);
		// The same event class is registered on both publishers, so each one delivers only its own
		// events of that class.
		scanPublisher.addListener(listener, eventClass);
	}

	@Override
	public void removeListener(IListener listener) {
		super.removeListener(listener);
		scanPublisher.removeListener(listener);
	}

	public void fileScanned(String path, boolean directory, Optional<PlanUid> planUid) {
		scanPublisher.send(new FileScannedEvent(path, directory, planUid));
	}

	/**
	 * With NoopFileWatcherDriver as the driver, this does nothing.
	 */
	public void watchDirectory(File dir) {
		getDriver().watchDirectory(dir);
	}

	/**
	 * A path that a scan found, for one plan or (empty) for every plan interested in it.
	 */
	public static class FileScannedEvent extends AFileChangeEvent {

		/**
		 * Empty means the path applies to every plan interested in it, not to one plan.
		 */
		private final Optional<PlanUid> planUid;

		public FileScannedEvent(String filepath, boolean directory, Optional<PlanUid> planUid) {
			super(filepath, directory);
			this.planUid = planUid;
		}

		public Optional<PlanUid> getPlanUid() {
			return planUid;
		}
	}
}
