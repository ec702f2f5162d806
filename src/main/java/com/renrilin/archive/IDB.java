/*
 * Wraps one LevelDB-style handle with single puts, gets and deletes, batched writes, ordered
 * iteration, size estimates and compaction; close ends its use.
 */
package com.renrilin.archive;

import java.io.IOException;

/**
 * One open key-value database (LevelDBFactory opens them over the LevelDB binding).
 */
public interface IDB extends AutoCloseable {

	void put(byte[] key, byte[] val) throws IOException;

	/** Null when the key is not stored. */
	byte[] get(byte[] key) throws IOException;

	void delete(byte[] key) throws IOException;

	IDBWriteBatch createWriteBatch();

	void write(IDBWriteBatch batch) throws IOException;

	IDBIterator iterator();

	/**
	 * An estimate of the space used by the keys between the two bounds, as the engine reports it.
	 */
	long getApproximateSize(byte[] startKey, byte[] limitKey);

	/** The number of entries. */
	long size();

	void compact();

	@Override
	void close();
}
