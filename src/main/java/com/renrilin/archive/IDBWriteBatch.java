/*
 * Nothing reaches the database until the batch is passed to IDB.write, and clear empties the batch
 * for reuse.
 */
package com.renrilin.archive;

import java.io.IOException;

/**
 * Puts and deletes collected to be written to an IDB in one step.
 */
public interface IDBWriteBatch extends AutoCloseable {

	void put(byte[] key, byte[] val) throws IOException;

	void delete(byte[] key) throws IOException;

	void clear();

	int size();

	@Override
	void close();
}
