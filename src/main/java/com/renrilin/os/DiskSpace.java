/*
 * Measures a path's volume once, in the constructor, by walking up to the nearest existing
 * ancestor, and then serves the cached sizes. The static helpers build a fresh instance per call,
 * so each reflects the disk at that moment.
 */
package com.renrilin.os;

import java.io.File;

/**
 * The space of the volume a path is on. For a path that does not exist, its nearest existing parent counts. A size
 * that cannot be had is -1.
 */
public class DiskSpace {

	private final long freeSpace;

	private final long totalSpace;

	public DiskSpace(File path) {
		File existing = path.getAbsoluteFile();
		while (existing != null && !existing.exists()) {
			existing = existing.getParentFile();
		}
		// A total of 0, from no existing ancestor or a size the JDK cannot report, makes both
		// sizes -1. Free space is the usable space, the space available to this JVM.
		long total = existing != null ? existing.getTotalSpace() : 0;
		this.totalSpace = total > 0 ? total : -1;
		this.freeSpace = total > 0 ? existing.getUsableSpace() : -1;
	}

	public static DiskSpace getDiskSpace(File path) {
		return new DiskSpace(path);
	}

	public static long getFreeSpace(File path) {
		return new DiskSpace(path).getFreeSpace();
	}

	public long getFreeSpace() {
		return freeSpace;
	}

	public long getTotalSpace() {
		return totalSpace;
	}

	/**
	 * The part of the volume in use, from 0 to 1; 0 when the sizes are unknown.
	 */
	public double getCapacityRatio() {
		if (totalSpace <= 0) {
			return 0;
		}
		// Example: a total of 500 with 100 free gives 0.8.
		return (double) (totalSpace - freeSpace) / totalSpace;
	}

	@Override
	public String toString() {
		return "DiskSpace[free = " + freeSpace + ", total = " + totalSpace + "]";
	}
}
