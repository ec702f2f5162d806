package com.renrilin.io;

/**
 * Base of the data files: an IDataFile that can tell whether its underlying file is open.
 */
public abstract class ADataFile implements IDataFile {

	/**
	 * Tell if the underlying file is open and usable.
	 */
	protected abstract boolean isOpen ();
}
