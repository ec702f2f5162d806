/*
 * Stores the two IndexingStats counts as longs at fixed offsets of a DataFile. Every method is
 * synchronized on the instance, so the read-modify-write in the two update methods cannot
 * interleave with another call on the same object.
 */
package com.renrilin.archive;

import com.renrilin.io.DataFile;

import java.io.IOException;

/**
 * The IndexingStats of an archive's indexing to-do list, kept in a small file: versions waiting to be indexed, then
 * versions indexed, as two longs.
 */
public class IndexingStatsFile extends DataFile {

	private static final long TO_INDEX_POS = 0;
	/**
	 * Starts where the first long ends, 8 bytes in.
	 */
	private static final long INDEXED_POS = 8;

	public IndexingStatsFile(String path) {
		super(path);
	}

	public synchronized IndexingStats getStats() throws IOException {
		// A file shorter than 16 bytes, for example a new empty one, reads as zero counts instead
		// of failing.
		if (getDataSize() < INDEXED_POS + 8) {
			return new IndexingStats(0, 0);
		}
		return new IndexingStats(getLong(TO_INDEX_POS), getLong(INDEXED_POS));
	}

	public synchronized void setStats(IndexingStats stats) throws IOException {
		writeLong(TO_INDEX_POS, stats.getNumVersionsToIndex());
		writeLong(INDEXED_POS, stats.getNumVersionsIndexed());
	}

	/** One more version waits to be indexed. */
	public synchronized void incrementNumVersionsToIndex() throws IOException {
		// getStats and setStats lock the same monitor again, which Java allows for the thread that
		// already holds it.
		IndexingStats stats = getStats();
		setStats(new IndexingStats(stats.getNumVersionsToIndex() + 1, stats.getNumVersionsIndexed()));
	}

	/** A waiting version was indexed. */
	public synchronized void afterVersionIndexed() throws IOException {
		IndexingStats stats = getStats();
		// Never lets the to-index count go below zero: with stats (0, 5) this writes (0, 6).
		setStats(new IndexingStats(Math.max(0, stats.getNumVersionsToIndex() - 1), stats.getNumVersionsIndexed() + 1));
	}
}
