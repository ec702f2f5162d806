/*
 * Holds a Windows file's attribute flags in a long that is 0 until set, and reports id 10.
 * Versions 2 and 3 extend it and keep these flags.
 */
package com.renrilin.os.win.metadata;

import com.renrilin.os.metadata.AMetadata;

/**
 * The metadata kept for a file on Windows: its attribute flags (FILE_ATTRIBUTE_*).
 */
public class WindowsMetadataV1 extends AMetadata {

	private static final long serialVersionUID = 1L;

	public static final short METADATA_ID = 10;

	private long fileAttributeFlags;

	@Override
	public short getMetadataId() {
		return METADATA_ID;
	}

	public long getFileAttributeFlags() {
		return fileAttributeFlags;
	}

	public void setFileAttributeFlags(long fileAttributeFlags) {
		this.fileAttributeFlags = fileAttributeFlags;
	}
}
