/*
 * Base exception for data file failures; catching it also catches DataFileClosedException and
 * DataFileTooLargeException, while a caller may still catch either subclass first.
 */
package com.renrilin.io;

import java.io.IOException;

/**
 * An I/O error on a data file; its subclasses tell a closed file and a full disk apart.
 */
public class DataFileIOException extends IOException {

	private static final long serialVersionUID = -2270212441424925364L;

	public DataFileIOException (String message) {
		super(message);
	}

	public DataFileIOException (String message, Throwable cause) {
		super(message, cause);
	}
}
