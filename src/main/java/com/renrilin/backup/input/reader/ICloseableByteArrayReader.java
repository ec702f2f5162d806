package com.renrilin.backup.input.reader;

import java.io.Closeable;
import java.io.IOException;

/**
 * Reads the bytes of a file being backed up, in order, into the caller's array.
 */
public interface ICloseableByteArrayReader extends Closeable {

	/** @return the number of bytes read, or -1 at the end */
	int read(byte[] data) throws IOException;
}
