/*
 * Declares the operations of a sorted, disk-backed map from keys to positions. open and close
 * bracket its use; set, getPosition, containsKey and removeKey work on single keys. firstKey and
 * repeated nextKey calls walk the keys in order until null. Because getPosition returns -1 for a
 * missing key, -1 cannot be told apart as a stored position.
 */
package com.renrilin.indexfile;

import com.renrilin.io.IOIterator;
import com.renrilin.utils.ByteArray;

import java.io.IOException;

/**
 * An index file on disk: fixed-length keys, kept in order, each mapped to a long (a position in a data file).
 */
public interface IIndexFile {

	String getPath();

	void open() throws IOException;

	boolean isOpen();

	void close();

	long length();

	/** Remove every key. */
	void clear() throws IOException;

	boolean delete();

	boolean containsKey(ByteArray key) throws IOException;

	/** The value of the key; -1 when the key is not in the index. */
	long getPosition(ByteArray key) throws IOException;

	void set(ByteArray key, long position) throws IOException;

	void removeKey(ByteArray key) throws IOException;

	/** The smallest key, or null when the index is empty. */
	ByteArray firstKey() throws IOException;

	/** The key after the given one, or null at the end. */
	ByteArray nextKey(ByteArray afterThisKey) throws IOException;

	IOIterator<ByteArray> keyIterator();
}
