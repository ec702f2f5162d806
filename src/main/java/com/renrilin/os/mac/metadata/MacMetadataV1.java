/*
 * Holds a macOS file's owner id, group id and permission mode as plain fields that stay 0 until
 * set. It is the root of the Mac metadata chain, whose subclasses add fields and report their own
 * higher ids.
 */
package com.renrilin.os.mac.metadata;

import com.renrilin.os.metadata.AMetadata;

/**
 * The metadata kept for a file on macOS: owner, group and mode.
 */
public class MacMetadataV1 extends AMetadata {

	private static final long serialVersionUID = 1L;

	public static final short METADATA_ID = 1;

	private int uid;
	private int gid;
	private int mode;

	@Override
	public short getMetadataId() {
		return METADATA_ID;
	}

	public int getUid() {
		return uid;
	}

	public void setUid(int uid) {
		this.uid = uid;
	}

	public int getGid() {
		return gid;
	}

	public void setGid(int gid) {
		this.gid = gid;
	}

	public int getMode() {
		return mode;
	}

	public void setMode(int mode) {
		this.mode = mode;
	}

	@Override
	public String toString() {
		// The mode prints in octal, so a mode of 33188 shows as 100644.
		return getClass().getSimpleName() + "[uid=" + uid + ", gid=" + gid + ", mode=" + Integer.toOctalString(mode) + "]";
	}
}
