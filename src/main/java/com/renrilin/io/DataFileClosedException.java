/*
 * A DataFileIOException subtype, so handlers of data file errors also catch use of a closed file.
 */
package com.renrilin.io;

/**
 * Thrown when a data file is used while it is closed.
 */
public class DataFileClosedException extends DataFileIOException {

	private static final long serialVersionUID = 5215328733318957542L;

	public DataFileClosedException (String message) {
		super(message);
	}
}
