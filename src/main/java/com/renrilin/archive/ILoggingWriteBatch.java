/*
 * Gathers puts and deletes for one store, and close ends the batch's use.
 */
package com.renrilin.archive;

import java.io.IOException;

/**
 * A write batch of an IKeyValueStore.
 */
public interface ILoggingWriteBatch extends AutoCloseable {

	void put(byte[] key, byte[] val) throws IOException;

	void delete(byte[] key) throws IOException;

	@Override
	void close();
}
