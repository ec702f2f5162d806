/*
 * Adapts an InputStream to the byte-array reader contract, passing each read and the close
 * straight to the stream, which this reader closes when it is closed.
 */
package com.renrilin.backup.input.reader;

import java.io.IOException;
import java.io.InputStream;

/**
 * An ICloseableByteArrayReader over an input stream; closing it closes the stream.
 */
public class CloseableInputStreamReader implements ICloseableByteArrayReader {

	private final InputStream inputStream;

	public CloseableInputStreamReader(InputStream inputStream) {
		this.inputStream = inputStream;
	}

	@Override
	public int read(byte[] data) throws IOException {
		// Returns what InputStream.read gives: a count of at most data.length, possibly fewer, or
		// -1 at the end.
		return inputStream.read(data);
	}

	@Override
	public void close() throws IOException {
		inputStream.close();
	}
}
