package com.renrilin.os.win.io;

import java.io.File;

/**
 * A named alternate data stream of a Windows file: its path is the file's path, a colon and the stream's name.
 */
public class NamedStreamFile extends File {

	private static final long serialVersionUID = 1L;

	private final long streamLength;

	public NamedStreamFile(String path, long streamLength) {
		super(path);
		this.streamLength = streamLength;
	}

	/**
	 * The length of the stream, as the file system reported it.
	 */
	@Override
	public long length() {
		return streamLength;
	}
}
