/*
 * Adds change and last write times to the version 2 fields and reports id 12. Both times are 0
 * until set, and version 2's times and ACL are inherited.
 */
package com.renrilin.os.win.metadata;

/**
 * The Windows metadata with the file's change and last write times.
 */
public class WindowsMetadataV3 extends WindowsMetadataV2 {

	private static final long serialVersionUID = 1L;

	public static final short METADATA_ID = 12;

	private long changeDate;
	private long lastModifiedDate;

	@Override
	public short getMetadataId() {
		return METADATA_ID;
	}

	public long getChangeDate() {
		return changeDate;
	}

	public void setChangeDate(long changeDate) {
		this.changeDate = changeDate;
	}

	public long getLastModifiedDate() {
		return lastModifiedDate;
	}

	public void setLastModifiedDate(long lastModifiedDate) {
		this.lastModifiedDate = lastModifiedDate;
	}
}
