/*
 * Extends IDataFile with the byte-key operations that the virtual tables use, plus logging hooks.
 * Tables register their prefix through logVirtualTableLegend, and writeToTxLog records free-form
 * parts. Writes either go one by one, or are gathered in a LoggingWriteBatch from createWriteBatch
 * and applied together with write.
 */
package com.renrilin.archive;

import java.io.IOException;

/**
 * A key-value store of the archive (the v3 engine's metadata and local storage tables live in one, each table under
 * its own key prefix). MetadataLevelDB is the LevelDB one.
 */
public interface IKeyValueStore extends com.renrilin.io.IDataFile {

	boolean isOpen();

	void repair() throws IOException;

	IDBIterator iterator();

	void put(byte[] key, byte[] val) throws IOException;

	/** Null when the key is not stored. */
	byte[] get(byte[] key) throws IOException;

	void delete(byte[] key) throws IOException;

	LoggingWriteBatch createWriteBatch();

	/** Writes every put and delete of the batch in one step. */
	void write(LoggingWriteBatch batch) throws IOException;

	long getApproximateSize(byte[] startKey, byte[] limitKey);

	/** Notes which table stands under which key prefix (for a reader of the store's log). */
	void logVirtualTableLegend(String virtualTable, byte prefix);

	/**
	 * The same legend, for a prefix longer than one byte.
	 */
	void logVirtualTableLegend(String virtualTable, byte[] prefix);

	void writeToTxLog(String... parts);

	/** Writes a test entry under the prefix and key and removes it again; a store that cannot write throws. */
	void performWriteVerification(byte prefix, String key) throws IOException;
}
