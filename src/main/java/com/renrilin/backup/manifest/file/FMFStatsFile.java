/*
 * Persists FMFStats in a data file as two ints at offset 0, numSavedFiles followed by numEntries.
 * Opening the file loads them, and every set or adjust rewrites both. Clear and delete also zero
 * the in-memory copy.
 */
package com.renrilin.backup.manifest.file;

import com.renrilin.io.DataFile;
import com.renrilin.io.IDataFile;

import java.io.IOException;
import java.nio.ByteBuffer;

class FMFStatsFile extends DataFile {

	private final FMFStats stats = new FMFStats();
	private final ByteBuffer statsBuffer = ByteBuffer.allocate(8); // holds two int values

	FMFStatsFile(final String path) {
		super(path);
	}

	@Override
	public synchronized IDataFile open() throws IOException {
		final IDataFile dataFile = super.open();
		loadStats();
		return dataFile;
	}

	@Override
	public synchronized void clear() throws IOException {
		super.clear();
		stats.clear();
	}

	@Override
	public boolean delete() {
		stats.clear();
		return super.delete();
	}

	/**
	 * Returns the live object, so readers see later updates.
	 */
	public FMFStats getStats() {
		return stats;
	}

	void setStats(final int numSaved, final int numEntries) throws IOException {
		stats.numSavedFiles = numSaved;
		stats.numEntries = numEntries;
		saveStats();
	}

	/**
	 * Adds the deltas to the current counts and saves them; for example, counts of 10 and 12
	 * adjusted by (-1, 0) are saved as 9 and 12.
	 */
	void adjustStats(final int numSavedAdj, final int numEntriesAdj) throws IOException {
		stats.numSavedFiles += numSavedAdj;
		stats.numEntries += numEntriesAdj;
		saveStats();
	}

	private void loadStats() throws IOException {
		statsBuffer.clear();
		super.get(statsBuffer, 0L);
		statsBuffer.flip();
		// A file shorter than 4 bytes loads 0 saved files, and one shorter than 8 bytes loads 0
		// entries, so a new empty file loads as zeros.
		if (statsBuffer.remaining() >= 4) {
			stats.numSavedFiles = statsBuffer.getInt();
		}
		else {
			stats.numSavedFiles = 0;
		}
		if (statsBuffer.remaining() >= 4) {
			stats.numEntries = statsBuffer.getInt();
		}
		else {
			stats.numEntries = 0;
		}
	}

	private void saveStats() throws IOException {
		statsBuffer.clear();
		statsBuffer.putInt(stats.numSavedFiles);
		statsBuffer.putInt(stats.numEntries);
		statsBuffer.flip();
		super.write(statsBuffer, 0L);
	}

}
