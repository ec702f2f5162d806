/*
 * Adds a creation date and an attribute change date, both in milliseconds and 0 until set, to the
 * version 2 fields, and reports id 3.
 */
package com.renrilin.os.mac.metadata;

/**
 * The macOS metadata with the file's creation date and the date its attributes last changed (ms).
 */
public class MacMetadataV3 extends MacMetadataV2 {

	private static final long serialVersionUID = 1L;

	public static final short METADATA_ID = 3;

	private long createDate;
	private long attributeModDate;

	/**
	 * Overriding again makes each instance report the id of its own class, so a version 3 object
	 * is never taken for version 2.
	 */
	@Override
	public short getMetadataId() {
		return METADATA_ID;
	}

	public long getCreateDate() {
		return createDate;
	}

	public void setCreateDate(long createDate) {
		this.createDate = createDate;
	}

	public long getAttributeModDate() {
		return attributeModDate;
	}

	public void setAttributeModDate(long attributeModDate) {
		this.attributeModDate = attributeModDate;
	}
}
