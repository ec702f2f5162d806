/*
 * Free-space check that always reports room, so copying never waits for or refuses on disk space.
 */
package com.renrilin.io;

import java.io.File;

/**
 * A FileCopierFreeSpaceCalculator that finds room everywhere, for a FileCopier built without one.
 */
public class NullFileCopierFreeSpaceCalculator implements FileCopierFreeSpaceCalculator {

	public boolean isFreeSpace(File path, long numBytes) {
		return true;
	}
}
