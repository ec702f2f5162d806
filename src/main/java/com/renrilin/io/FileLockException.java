/*
 * An IOException subtype, so a failed lock reaches callers that handle I/O errors in general.
 */
package com.renrilin.io;

import java.io.IOException;

/**
 * Thrown when a file cannot be locked for use.
 */
public class FileLockException extends IOException {

	private static final long serialVersionUID = 4468389251838163432L;

	public FileLockException (String message) {
		super(message);
	}
}
