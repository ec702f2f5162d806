/*
 * Adds access and creation times and the ACL entries as text lines to the version 1 flags, and
 * reports id 11. The times are 0 and the ACL is null until set.
 */
package com.renrilin.os.win.metadata;

import java.util.Arrays;

/**
 * The Windows metadata with the file's creation and access times and its ACL entries (as text, see AclEntryUtil).
 */
public class WindowsMetadataV2 extends WindowsMetadataV1 {

	private static final long serialVersionUID = 1L;

	public static final short METADATA_ID = 11;

	private long accessDate;
	private long createDate;
	/**
	 * The array is kept and returned by reference, so changing it afterwards changes this
	 * metadata.
	 */
	private String[] aclText;

	@Override
	public short getMetadataId() {
		return METADATA_ID;
	}

	public long getAccessDate() {
		return accessDate;
	}

	public void setAccessDate(long accessDate) {
		this.accessDate = accessDate;
	}

	public long getCreateDate() {
		return createDate;
	}

	public void setCreateDate(long createDate) {
		this.createDate = createDate;
	}

	public String[] getAclText() {
		return aclText;
	}

	public void setAclText(String[] aclText) {
		this.aclText = aclText;
	}

	@Override
	public String toString() {
		// Flags print in decimal, and a null ACL prints as "null".
		return getClass().getSimpleName() + "[flags=" + getFileAttributeFlags() + ", created=" + createDate + ", accessed=" + accessDate
			+ ", acl=" + Arrays.toString(aclText) + "]";
	}
}
