/*
 * Wraps an IInputFile for the block cutter: the reader is opened only on the first read, and close
 * closes it only if it was opened.
 */
package com.renrilin.backup.handler;

import com.renrilin.backup.input.IInputFile;
import com.renrilin.backup.input.reader.ICloseableByteArrayReader;

import java.io.Closeable;
import java.io.IOException;

/**
 * Streams the bytes of an input file (the file itself, or its shadow copy) to the block cutter; the reader is opened
 * with the first read and closed with this.
 */
public class ReadOnlyFileStreamer implements Closeable {

	private final IInputFile inputFile;
	private ICloseableByteArrayReader reader;

	public ReadOnlyFileStreamer(IInputFile inputFile) {
		this.inputFile = inputFile;
	}

	/** @return the number of bytes read into data, or -1 at the end of the file */
	public int read(byte[] data) throws IOException {
		// Opening lazily means a streamer that is never read never opens the file, and close then
		// has nothing to do.
		if (reader == null) {
			reader = inputFile.getCloseableReader();
		}
		// Returns whatever the reader gives, so a short count before -1 is possible.
		return reader.read(data);
	}

	@Override
	public void close() throws IOException {
		if (reader != null) {
			reader.close();
		}
	}

	@Override
	public String toString() {
		return "ReadOnlyFileStreamer[" + inputFile + "]";
	}
}
