/*
 * Adds a status change time and reports id 21 instead of 20, so a V2 record is recognised as such
 * while still exposing the V1 owner, group and mode.
 */
package com.renrilin.os.linux.metadata;

/**
 * The Linux metadata with the file's status change time.
 */
public class LinuxMetadataV2 extends LinuxMetadataV1 {

	private static final long serialVersionUID = 1L;

	public static final short METADATA_ID = 21;

	private long cTime;

	@Override
	public short getMetadataId() {
		return METADATA_ID;
	}

	public long getCTime() {
		return cTime;
	}

	public void setCTime(long cTime) {
		this.cTime = cTime;
	}
}
