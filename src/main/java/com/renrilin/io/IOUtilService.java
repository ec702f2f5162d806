/*
 * Instance form of the close helper, so callers can hold it and tests can replace it.
 */
package com.renrilin.io;

import java.io.Closeable;
import java.io.IOException;
import java.util.Optional;

/**
 * IOUtil as an object that callers hold (and tests can replace).
 */
public class IOUtilService {

	/**
	 * Close a stream or channel, ignoring null.
	 *
	 * @return the exception the close threw, if any
	 */
	public Optional<IOException> close(Closeable closeable) {
		if (closeable != null) {
			try {
				closeable.close();
			} catch (IOException e) {
				// The exception is returned rather than thrown or logged, so each caller decides
				// whether it matters.
				return Optional.of(e);
			}
		}
		return Optional.empty();
	}
}
