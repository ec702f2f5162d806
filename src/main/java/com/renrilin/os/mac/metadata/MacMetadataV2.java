/*
 * Adds the Finder information bytes to the version 1 fields and reports id 2. The array is kept
 * and returned by reference, and is null until set.
 */
package com.renrilin.os.mac.metadata;

/**
 * The macOS metadata with the Finder information (the com.apple.FinderInfo extended attribute: type, creator,
 * flags, label).
 */
public class MacMetadataV2 extends MacMetadataV1 {

	private static final long serialVersionUID = 1L;

	public static final short METADATA_ID = 2;

	private byte[] finderInfo;

	@Override
	public short getMetadataId() {
		return METADATA_ID;
	}

	public byte[] getFinderInfo() {
		return finderInfo;
	}

	public void setFinderInfo(byte[] finderInfo) {
		this.finderInfo = finderInfo;
	}
}
