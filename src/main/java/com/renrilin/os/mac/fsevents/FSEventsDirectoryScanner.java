/*
 * Reports each entry a directory enumerator returns to the file watcher as a modification, so one
 * scan request stands in for the individual events. The watcher and throttler are fixed at
 * construction and must be non-null. scanDirectory walks results until the enumerator returns
 * null, and try-with-resources closes the enumerator even if reporting throws.
 */
package com.renrilin.os.mac.fsevents;

import com.renrilin.io.filewatcher.FileWatcher;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.os.mac.scanner.DirectoryEnumeratorResult;
import com.renrilin.os.mac.scanner.MacDirectoryEnumerator;
import com.renrilin.throttle.IThrottlerInstance;

import java.io.File;
import java.io.IOException;
import java.util.Objects;

public class FSEventsDirectoryScanner {

	private static final Logger log = LoggerFactory.getLogger(
		FSEventsDirectoryScanner.class, "FSEventsScanner::");

	private final FileWatcher fileWatcher;
	private final IThrottlerInstance throttlerInstance;

	public FSEventsDirectoryScanner(
		FileWatcher fileWatcher,
		IThrottlerInstance throttlerInstance) {

		this.fileWatcher = Objects.requireNonNull(fileWatcher);
		this.throttlerInstance = Objects.requireNonNull(throttlerInstance);
	}

	public void scanDirectory(File dir) throws IOException {
		// A null dir fails here, before logging or opening an enumerator; IOException from
		// enumeration reaches the caller.
		Objects.requireNonNull(dir);

		log.debug("Scanning directory={}", dir);

		try (MacDirectoryEnumerator enumerator = new MacDirectoryEnumerator(dir, true, throttlerInstance)) {
			for (DirectoryEnumeratorResult result = enumerator.getNextResult(); result != null;
				result = enumerator.getNextResult()) {
				log.trace("Found item={} isDirectory={}", result.getFile(), result.isDirectory());
				// Every found item is reported as modified with its own directory flag, so new and
				// changed items are not told apart.
				fileWatcher.fileModified(result.getFile().getAbsolutePath(), result.isDirectory());
			}
		}
	}
}
