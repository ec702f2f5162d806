/*
 * Cursor over path-ordered local file records: valid tells whether it stands on one; being
 * AutoCloseable, it belongs in try-with-resources.
 */
package com.renrilin.engine.v3.localstorage;

import java.io.IOException;

/**
 * Walks the local file view in path order.
 */
public interface ILocalFilePathIterator extends AutoCloseable {

	void seekToStart();

	boolean valid();

	void next();

	String getPath();

	LocalFile getRecordForPath();

	@Override
	void close() throws IOException;
}
