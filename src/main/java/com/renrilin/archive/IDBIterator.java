package com.renrilin.archive;

import java.io.IOException;
import java.util.Map;

/**
 * Iterates through the entries of a leveldb DB.
 */
public interface IDBIterator extends AutoCloseable {

	/**
	 * This form does not ask for the status check that the overload below describes.
	 */
	public boolean valid();

	/**
	 * @param checkStatus
	 *            - Prevents iterating beyond an error and swallowing it.
	 */
	public boolean valid(boolean checkStatus);

	public Map.Entry<byte[], byte[]> get() throws IOException;

	public byte[] key() throws IOException;

	public byte[] value() throws IOException;

	public void next();

	public void prev();

	public void seek(byte[] key);

	public void seekToFirst();

	public void seekToLast();

	public void close();

}
