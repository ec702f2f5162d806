/*
 * Extends version 2, not version 3, so its dates live in its own creationDate and
 * attributeModificationDate fields, apart from version 3's fields. It adds the ACL text and
 * reports id 4.
 */
package com.renrilin.os.mac.metadata;

/**
 * The current macOS metadata: owner, group, mode, Finder information, creation and attribute change dates (ms) and
 * the extended access control list (acl_to_text form; null when the file has none).
 */
public class MacMetadataV4 extends MacMetadataV2 {

	private static final long serialVersionUID = 1L;

	public static final short METADATA_ID = 4;

	private long creationDate;
	private long attributeModificationDate;
	/**
	 * Kept as one text string, where null stands for no ACL, so readers must check for null before
	 * using it.
	 */
	private String acl;

	@Override
	public short getMetadataId() {
		return METADATA_ID;
	}

	public long getCreationDate() {
		return creationDate;
	}

	public void setCreationDate(long creationDate) {
		this.creationDate = creationDate;
	}

	public long getAttributeModificationDate() {
		return attributeModificationDate;
	}

	public void setAttributeModificationDate(long attributeModificationDate) {
		this.attributeModificationDate = attributeModificationDate;
	}

	public String getAcl() {
		return acl;
	}

	public void setAcl(String acl) {
		this.acl = acl;
	}
}
