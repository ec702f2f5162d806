/*
 * An unchecked exception, so it passes through callers without a throws clause.
 */
package com.renrilin.engine.v3.localstorage;

/**
 * The local storage could not be read.
 */
public class LocalStorageReadException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public LocalStorageReadException(String message) {
		super(message);
	}
}
