/*
 * A DataFileIOException subtype that requires a cause, so the underlying write failure stays
 * attached when the file cannot grow.
 */
package com.renrilin.io;

/**
 * Thrown when a write fails because the file cannot grow any more (no space left, or the file system's size limit).
 */
public class DataFileTooLargeException extends DataFileIOException {

	private static final long serialVersionUID = -4165874306152339180L;

	public DataFileTooLargeException (String message, Throwable cause) {
		super(message, cause);
	}
}
