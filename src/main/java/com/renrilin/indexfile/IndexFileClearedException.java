/*
 * An IOException, so callers catching IOException catch it too; check for it first to rebuild the
 * keys.
 */
package com.renrilin.indexfile;

import java.io.IOException;

/**
 * An index file found a fault in itself and wiped its keys; the caller must build them again.
 */
public class IndexFileClearedException extends IOException {

	private static final long serialVersionUID = 1L;

	public IndexFileClearedException(String message, Throwable cause) {
		super(message, cause);
	}
}
