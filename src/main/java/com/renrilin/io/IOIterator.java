/*
 * Like java.util.Iterator, except that every step may throw the IOException of the file it reads
 * from.
 */
package com.renrilin.io;

import java.io.IOException;

/**
 * An iterator over items read from a file, so each step may fail with an IOException.
 */
public interface IOIterator<T> {

	public boolean hasNext() throws IOException;

	public T next() throws IOException;

	public void remove() throws IOException;
}
