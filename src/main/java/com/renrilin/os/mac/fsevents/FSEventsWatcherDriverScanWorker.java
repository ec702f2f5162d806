/*
 * Acts as the consumer of a bounded queue shared with the FSEvents callback, which gets the queue
 * from getPathsToScanQueue. Each path taken is scanned by whatever scanner the supplier returns at
 * that moment, so the driver can install or replace the scanner later.
 */
package com.renrilin.os.mac.fsevents;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

import java.io.File;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.function.Supplier;

/**
 * Scans, one at a time, the directories the FSEvents callback queues, with the driver's current scanner. The queue is
 * bounded, so the callback drops a path rather than wait when it is full.
 */
class FSEventsWatcherDriverScanWorker implements Runnable {

	private static final Logger log = LoggerFactory.getLogger(FSEventsWatcherDriverScanWorker.class, "FSEvents::");

	private static final int MAX_PATHS_TO_SCAN = 1000;

	private final Supplier<FSEventsDirectoryScanner> scannerSupplier;

	private final BlockingQueue<String> pathsToScan = new ArrayBlockingQueue<String>(MAX_PATHS_TO_SCAN);

	FSEventsWatcherDriverScanWorker(Supplier<FSEventsDirectoryScanner> scannerSupplier) {
		this.scannerSupplier = scannerSupplier;
	}

	BlockingQueue<String> getPathsToScanQueue() {
		return pathsToScan;
	}

	public void run() {
		while (!Thread.currentThread().isInterrupted()) {
			String path;
			try {
				path = pathsToScan.take();
			} catch (InterruptedException e) {
				return;
			}
			FSEventsDirectoryScanner scanner = scannerSupplier.get();
			// While no scanner exists, paths are dropped, not put back on the queue.
			if (scanner == null) {
				log.debug("No scanner yet, not scanning path={}", path);
				continue;
			}
			try {
				scanner.scanDirectory(new File(path));
			} catch (Exception e) {
				log.warn("Unable to scan path={}", path, e);
			}
		}
	}
}
