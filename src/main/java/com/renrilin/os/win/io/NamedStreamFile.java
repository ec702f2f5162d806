/*
 * Splits a stream path at its last colon. For example, "C:\d\a.txt:info" has the actual file
 * "C:\d\a.txt" and the safe output file "C:\d\a.txt_info".
 */
package com.renrilin.os.win.io;

import com.renrilin.os.metadata.ResourceFile;

import java.io.File;

/**
 * A named alternate data stream of a Windows file: its path is the file's path, a colon and the stream's name; a resource
 * of file type 2 whose actual file is the part before the last colon.
 */
public class NamedStreamFile extends ResourceFile {

	private static final long serialVersionUID = 1L;

	private final long streamLength;

	public NamedStreamFile(String path, long streamLength) {
		// The path must contain a colon; without one, lastIndexOf gives -1 and substring throws.
		super(path, new File(path.substring(0, path.lastIndexOf(':'))), (byte) 2);
		this.streamLength = streamLength;
	}

	/**
	 * Off Windows a stream cannot be written as a stream: it goes to this file beside its file, "name_stream".
	 */
	public File getSafeOutputFile() {
		return new File(getActualFile().getPath() + "_" + getPath().substring(getPath().lastIndexOf(':') + 1));
	}

	/**
	 * The length of the stream, as the file system reported it.
	 */
	@Override
	public long length() {
		// The length is the value the constructor was given, not a value read from disk.
		return streamLength;
	}
}
