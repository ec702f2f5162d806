package com.renrilin.io;

import java.io.File;

/**
 * Tells the FileCopier whether a destination has room for a copy.
 */
public interface FileCopierFreeSpaceCalculator {

	/**
	 * Tell if the volume of the given (existing) path has room for the number of bytes.
	 */
	public boolean isFreeSpace(File path, long numBytes);
}
