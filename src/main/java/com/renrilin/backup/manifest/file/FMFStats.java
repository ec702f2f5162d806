/*
 * Two counters filled by an index rebuild: numEntries counts every manifest entry scanned, and
 * numSavedFiles counts distinct non-removed file ids.
 */
package com.renrilin.backup.manifest.file;

public final class FMFStats {

	int numSavedFiles;
	int numEntries;

	public void clear() {
		numSavedFiles = 0;
		numEntries = 0;
	}

	@Override
	public String toString() {
		final StringBuffer buffer = new StringBuffer();
		buffer.append("FMFStats[");
		buffer.append("numSavedFiles = ").append(numSavedFiles);
		buffer.append(", numEntries = ").append(numEntries);
		buffer.append("]");
		return buffer.toString();
	}

}
