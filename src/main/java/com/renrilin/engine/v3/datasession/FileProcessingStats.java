/*
 * An immutable snapshot of progress through one file. toString prints the path and done/length;
 * for example, 4096/10240 is a file 40 percent through.
 */
package com.renrilin.engine.v3.datasession;

/**
 * The file a backup session is at in one stage (analyzing, sending): its path and how far the stage has got in it.
 */
public class FileProcessingStats {

	private final String path;
	private final long bytesDone;
	private final long length;

	public FileProcessingStats(String path, long bytesDone, long length) {
		this.path = path;
		this.bytesDone = bytesDone;
		this.length = length;
	}

	public String getPath() {
		return path;
	}

	public long getBytesDone() {
		return bytesDone;
	}

	public long getLength() {
		return length;
	}

	@Override
	public String toString() {
		return "FileProcessingStats[" + path + ", " + bytesDone + "/" + length + "]";
	}
}
