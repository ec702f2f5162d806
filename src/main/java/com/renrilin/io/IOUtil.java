/*
 * Static helper that closes a Closeable without the caller handling failure.
 */
package com.renrilin.io;

import java.io.Closeable;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * I/O helpers.
 */
public class IOUtil {

	private static final Logger log = Logger.getLogger(IOUtil.class.getName());

	/**
	 * Close a stream or channel, ignoring null; an exception on close is only logged.
	 */
	public static void close (Closeable closeable) {
		if (closeable != null) {
			try {
				closeable.close();
			} catch (IOException e) {
				// A failed close is logged only at FINE and never thrown to the caller.
				log.log(Level.FINE, "Exception closing " + closeable + ", e=" + e, e);
			}
		}
	}
}
