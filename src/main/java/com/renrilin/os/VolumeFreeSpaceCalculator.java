/*
 * Measures the volume anew on each call. An unknown size is -1, which fails every request of zero
 * or more bytes.
 */
package com.renrilin.os;

import com.renrilin.io.FileCopierFreeSpaceCalculator;

import java.io.File;

/**
 * Finds room on a volume by its free space as DiskSpace reports it.
 */
public class VolumeFreeSpaceCalculator implements FileCopierFreeSpaceCalculator {

	public boolean isFreeSpace(File path, long numBytes) {
		return DiskSpace.getFreeSpace(path) >= numBytes;
	}
}
