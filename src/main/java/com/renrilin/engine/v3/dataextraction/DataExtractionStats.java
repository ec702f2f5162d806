/*
 * Counters that the extraction steps bump through the on-methods and that are read back only
 * through toString. Each counter is an AtomicLong, so extractors on several threads can add to it
 * without locking.
 */
package com.renrilin.engine.v3.dataextraction;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Counts of what the data extraction did: files, directories and deletes processed, blocks and bytes read, and
 * extractions that failed.
 */
public class DataExtractionStats {

	private final AtomicLong filesProcessed = new AtomicLong();
	private final AtomicLong directoriesProcessed = new AtomicLong();
	private final AtomicLong deletesProcessed = new AtomicLong();
	private final AtomicLong blocksProcessed = new AtomicLong();
	private final AtomicLong bytesProcessed = new AtomicLong();
	private final AtomicLong extractionErrors = new AtomicLong();

	public void onFileProcessed() {
		filesProcessed.incrementAndGet();
	}

	public void onDirectoryProcessed() {
		directoriesProcessed.incrementAndGet();
	}

	public void onDeleteProcessed() {
		deletesProcessed.incrementAndGet();
	}

	/**
	 * One call adds to both counters, so (3, 3000) adds 3 blocks and 3000 bytes; the two additions
	 * are separate, so a reader may see one without the other.
	 */
	public void onBytesProcessed(int blocks, long bytes) {
		blocksProcessed.addAndGet(blocks);
		bytesProcessed.addAndGet(bytes);
	}

	public void onExtractionError() {
		extractionErrors.incrementAndGet();
	}

	@Override
	public String toString() {
		// The counters are read one after another, so the line is not a single snapshot.
		return "DataExtractionStats[files=" + filesProcessed + ", directories=" + directoriesProcessed + ", deletes="
				+ deletesProcessed + ", blocks=" + blocksProcessed + ", bytes=" + bytesProcessed + ", errors="
				+ extractionErrors + "]";
	}
}
